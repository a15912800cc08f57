package com.jalvibex.library.data;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalvibex.library.AppContextProvider;
import com.jalvibex.library.util.DeviceInfoProvider;

public enum MultiWindowState {
    Left,
    Right,
    Top,
    Bottom;

    /**
     * If current window has Left position on the screen returns MultiWindowState.Left,
     * if current window has Right position on the screen returns MultiWindowState.Right,
     * if current window has Top position on the screen returns MultiWindowState.Top,
     * if current window has Bottom position on the screen returns MultiWindowState.Bottom.
     * Returns null if rootViewRect is null or the orientation is neither portrait nor landscape.
     * @param rootViewRect the visible bounds of a rootView.
     */
    public static MultiWindowState get(Rect rootViewRect) {
        final DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();
        final DisplayMetrics displayMetrics = deviceInfoProvider.getDisplayMetrics(AppContextProvider.getApplication());

        return get(rootViewRect, deviceInfoProvider.getScreenOrientation(AppContextProvider.getApplication()), displayMetrics);
    }

    /**
     * If current window has Left position on the screen returns MultiWindowState.Left,
     * if current window has Right position on the screen returns MultiWindowState.Right,
     * if current window has Top position on the screen returns MultiWindowState.Top,
     * if current window has Bottom position on the screen returns MultiWindowState.Bottom.
     * Returns null if rootViewRect is null or the orientation is neither portrait nor landscape.
     * @param rootViewRect the visible bounds of a rootView.
     * @param screenOrientation the screen orientation obtained from DeviceInfoProvider
     */
    /**
     * The same split, measured against the video frame size instead of the display metrics.
     */
    public static MultiWindowState get(Rect rootViewRect, int screenOrientation, android.util.Size frameSize) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = frameSize.getWidth();
        metrics.heightPixels = frameSize.getHeight();
        return get(rootViewRect, screenOrientation, metrics);
    }

    public static MultiWindowState get(Rect rootViewRect, int screenOrientation, DisplayMetrics displayMetrics) {
        if (rootViewRect != null) {
            switch (screenOrientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    // The split is at 15% of the screen size. With widthPixels 1080 the threshold
                    // is 162, so left 0 gives Left and left 540 gives Right.
                    return rootViewRect.left < displayMetrics.widthPixels * 0.15 ? Left : Right;
                case Configuration.ORIENTATION_PORTRAIT:
                    // With heightPixels 1920 the threshold is 288. A window whose top is at or
                    // below that counts as Bottom.
                    return rootViewRect.top < displayMetrics.heightPixels * 0.15 ? Top : Bottom;
            }
        }

        // Any other orientation value also ends here. displayMetrics is read only when
        // rootViewRect is non-null and the orientation is portrait or landscape.
        return null;
    }

}
