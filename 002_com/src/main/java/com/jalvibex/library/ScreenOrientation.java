/*
 * Turns the orientation value from the core's device info into three cases, and reports anything
 * other than portrait or landscape as Mixed.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.res.Configuration;

public enum ScreenOrientation {
    Portrait, Landscape, Mixed;

    public static ScreenOrientation getCurrent(Context context) {
        //Configuration:
        //ORIENTATION_UNDEFINED = 0
        //ORIENTATION_PORTRAIT = 1
        //ORIENTATION_LANDSCAPE = 2
        //ORIENTATION_SQUARE = 3 (not used)
        int orientation = JalvibexCore.getInstance().getDeviceInfo().getOrientation(context);
        return fromValue(orientation);
    }

    private static ScreenOrientation fromValue(int rawValue) {
        // Example: 1 gives Portrait, 2 gives Landscape, and 0 or any unknown value gives Mixed, so
        // the result is never null.
        switch(rawValue){
            case Configuration.ORIENTATION_PORTRAIT:
                return Portrait;
            case Configuration.ORIENTATION_LANDSCAPE:
                return Landscape;
            case Configuration.ORIENTATION_SQUARE:
            default:
                return Mixed;
        }
    }
}
