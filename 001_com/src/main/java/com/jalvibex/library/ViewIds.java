package com.jalvibex.library;

import android.view.View;

/**
 * View ids of the layouts that {@link com.jalvibex.library.ui.LayoutBuilder} builds in code.
 */
public final class ViewIds {
    public static final int reportRoot = View.generateViewId();
    public static final int contentContainer = View.generateViewId();
    public static final int topContainer = View.generateViewId();
    public static final int summary = View.generateViewId();
    public static final int description = View.generateViewId();
    public static final int userIdentifier = View.generateViewId();
    public static final int labels = View.generateViewId();
    public static final int version = View.generateViewId();
    public static final int editScreenshot = View.generateViewId();
    public static final int removeScreenshot = View.generateViewId();
    public static final int screenshotContainer = View.generateViewId();
    public static final int screenshot = View.generateViewId();
    public static final int prioritySelector = View.generateViewId();
    public static final int severityVeryLow = View.generateViewId();
    public static final int severityMedium = View.generateViewId();
    public static final int severityHigh = View.generateViewId();
    public static final int severityCritical = View.generateViewId();
    public static final int severityBlocker = View.generateViewId();
    public static final int severityLabel = View.generateViewId();
    public static final int severityIcon = View.generateViewId();
    public static final int positiveButton = View.generateViewId();
    public static final int negativeButton = View.generateViewId();

    private ViewIds() {
    }
}
