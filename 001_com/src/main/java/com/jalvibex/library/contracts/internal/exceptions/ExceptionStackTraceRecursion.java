/*
 * Records a repetition count and four int indices into a trace's frames: a frame start and end,
 * and a pattern start and end.
 */
package com.jalvibex.library.contracts.internal.exceptions;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.Filter;

import java.io.Serializable;

@Keep
public interface ExceptionStackTraceRecursion extends Serializable {
    int getRepetitions();
    int getStartFrameIndex();
    int getEndFrameIndex();
    int getPatternStartIndex();
    int getPatternEndIndex();

    void serialize(@NonNull final Filter filter) ;
}
