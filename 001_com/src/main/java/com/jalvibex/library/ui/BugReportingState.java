package com.jalvibex.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * State of the report screen that the screenshot editor shares: the report, the display being
 * edited and the strokes of each display.
 */
public final class BugReportingState {
    private static final String STATE_REPORT_ID = "jalvibex:state:reportId";
    private static final String STATE_SELECTED_DISPLAY_ID = "jalvibex:state:selectedDisplayId";
    private static final String STATE_DISPLAY_IDS = "jalvibex:state:displayIds";
    private static final String STATE_PATHS_PREFIX = "jalvibex:state:paths:";

    @Nullable
    public String reportId;
    public int selectedDisplayId = Integer.MIN_VALUE;
    @NonNull
    public final Map<Integer, ArrayList<AnnotationUtils.AnnotationStroke>> pathsByDisplayId = new HashMap<>();

    public void saveState(@NonNull Bundle outState) {
        outState.putString(STATE_REPORT_ID, reportId);
        outState.putInt(STATE_SELECTED_DISPLAY_ID, selectedDisplayId);
        final ArrayList<Integer> displayIds = new ArrayList<>(pathsByDisplayId.keySet());
        outState.putIntegerArrayList(STATE_DISPLAY_IDS, displayIds);
        for (Integer displayId : displayIds) {
            outState.putParcelableArrayList(STATE_PATHS_PREFIX + displayId, pathsByDisplayId.get(displayId));
        }
    }

    /**
     * Returns false when the bundle holds no saved state.
     */
    public boolean restoreState(@NonNull Context context, @Nullable Bundle savedState) {
        if (savedState == null || !savedState.containsKey(STATE_REPORT_ID)) {
            return false;
        }

        savedState.setClassLoader(context.getClassLoader());
        reportId = savedState.getString(STATE_REPORT_ID);
        selectedDisplayId = savedState.getInt(STATE_SELECTED_DISPLAY_ID, Integer.MIN_VALUE);
        pathsByDisplayId.clear();
        final ArrayList<Integer> displayIds = savedState.getIntegerArrayList(STATE_DISPLAY_IDS);
        if (displayIds != null) {
            for (Integer displayId : displayIds) {
                final ArrayList<AnnotationUtils.AnnotationStroke> paths = savedState.getParcelableArrayList(STATE_PATHS_PREFIX + displayId);
                pathsByDisplayId.put(displayId, paths != null ? paths : new ArrayList<>());
            }
        }
        return true;
    }

    public boolean restoreState(@NonNull Context context, @Nullable Intent intent) {
        return intent != null && restoreState(context, intent.getExtras());
    }
}
