/*
 * Chooses UI colors for dark or light mode. The mode is read from the context's night bits once,
 * in the constructor. Each base getter returns one of two fixed values depending on that flag; a
 * few return the same value in both modes. Most of the other getters only forward to a base
 * getter.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

public final class ThemeColors {
    private final Context context;
    private final boolean dark;
    private final TypedValue typedValue;

    /**
     * Dark mode is set when the uiMode night bits equal UI_MODE_NIGHT_YES. A later configuration
     * change is not picked up; that needs a new ThemeColors.
     */
    ThemeColors(Context context) {
        this.context = context;
        this.typedValue = new TypedValue();
        dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Uses the same night-mode test as the constructor and does nothing unless the context is an
     * Activity.
     */
    public static void applyDefaultTheme(Context context) {
        if (context instanceof Activity) {
            boolean dark = (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            applyTheme(context, dark);
        }
    }

    /**
     * A non-Activity context is ignored. setTheme normally has to run before the activity inflates
     * its views to take effect.
     */
    public static void applyTheme(Context context, boolean dark) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if (dark) {
                activity.setTheme(0x01030224);
            } else {
                activity.setTheme(0x01030237);
            }
        }
    }


    public int getBackgroundColor() {
        return dark ? 0xff121212 : 0xffedf1f6;
    }

    public int getPrimaryTextColor() {
        return dark ? 0xffffffff : 0xff637e99;
    }

    public int getCardColor() {
        return dark ? 0xff777777 : 0xffffffff;
    }

    /**
     * The same value in both modes.
     */
    public int getDividerColor() {
        return 0xffb4b4b4;
    }

    public int getPanelBackground() {
        return dark ? 0xff121212 : 0xffedf1f6;
    }

    public int getIconColor() {
        return dark ? 0xffffffff : 0xff5a7492;
    }

    /**
     * getMutedColor and getPlaceholderColor forward here, so changing this value changes all
     * three.
     */
    public int getHintColor() {
        return dark ? 0xff777777 : 0x66999999;
    }

    public int getMutedColor() {
        return getHintColor();
    }

    public int getAccentColor() {
        return dark ? 0xffffffff : 0xff182433;
    }

    public int getSecondaryTextColor() {
        return dark ? 0xffb4b4b4 : 0xff637e99;
    }

    public int getHighlightColor() {
        return dark ? 0xff504f4f : 0xffffffff;
    }

    public int getOverlayColor() {
        return dark ? 0xffffffff : 0xde000000;
    }

    public int getScrimColor() {
        return dark ? 0xffb4b4b4 : 0x8a000000;
    }

    /**
     * The same value in both modes. getAlertColor and getDefaultWarning forward here.
     */
    public int getWarningColor() {
        return 0xffff5958;
    }

    public int getDisabledColor() {
        return dark ? 0xffb4b4b4 : 0xff999999;
    }

    public int getToolbarColor() {
        return dark ? 0xff121212 : 0xffeceff0;
    }

    /**
     * From here on, the getDefault and other named getters only forward to a base getter. Changing
     * a base value therefore changes every getter that forwards to it.
     */
    public int getDefaultBackground() {
        return getBackgroundColor();
    }

    public int getDefaultPrimaryText() {
        return getPrimaryTextColor();
    }

    public int getDefaultCard() {
        return getCardColor();
    }

    public int getDefaultDivider() {
        return getDividerColor();
    }

    public int getDefaultSecondaryText() {
        return getSecondaryTextColor();
    }

    public int getDefaultToolbar() {
        return getToolbarColor();
    }

    public int getDefaultIcon() {
        return getIconColor();
    }

    public int getDefaultHighlight() {
        return getHighlightColor();
    }

    public int getDefaultOverlay() {
        return getOverlayColor();
    }

    public int getDefaultScrim() {
        return getScrimColor();
    }

    public int getDefaultWarning() {
        return getWarningColor();
    }

    public int getDefaultDisabled() {
        return getDisabledColor();
    }

    /**
     * Returns the primary text color, the same as getInverseText, not a separate shade.
     */
    public int getSubduedText() {
        return getPrimaryTextColor();
    }

    public int getFooterDivider() {
        return getDividerColor();
    }

    public int getSeparatorDivider() {
        return getDividerColor();
    }

    public int getListDivider() {
        return getDividerColor();
    }

    public int getInactiveColor() {
        return getDisabledColor();
    }

    public int getInverseText() {
        return getPrimaryTextColor();
    }

    public int getAlertColor() {
        return getWarningColor();
    }

    public int getSectionDivider() {
        return getDividerColor();
    }

    /**
     * getPanelBackground currently returns the same values as getBackgroundColor.
     */
    public int getWindowColor() {
        return getPanelBackground();
    }

    /**
     * Fully transparent in both modes.
     */
    public int getTransparentColor() {
        return 0x00000000;
    }

    public int getPlaceholderColor() {
        return getHintColor();
    }
}
