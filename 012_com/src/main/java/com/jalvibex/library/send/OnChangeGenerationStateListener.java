/*
 * Callback through which bundle tasks report a generation's new state, or a failure with its
 * cause.
 */
package com.jalvibex.library.send;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;

public interface OnChangeGenerationStateListener {
    void onChanged(GenerationInfo info);
    void onError(GenerationInfo info, SendBundleInfo sendBundleInfo, Throwable error);
}
