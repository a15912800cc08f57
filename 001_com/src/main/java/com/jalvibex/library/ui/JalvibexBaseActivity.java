/*
 * Base activity that builds one LayoutBuilder per activity on first use and recreates itself when
 * the system reports a day or night mode change.
 */
package com.jalvibex.library.ui;

import android.app.Activity;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

public class JalvibexBaseActivity extends Activity {
    private LayoutBuilder mLayoutBuilder;

    protected LayoutBuilder getLayoutBuilder() {
        if (mLayoutBuilder == null) {
            mLayoutBuilder = LayoutBuilder.get(this);
        }
        return mLayoutBuilder;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // An undefined night mode leaves the activity as it is; only an explicit yes or no
        // recreates it.
        int dayNightMask = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // Recreate so the day/night appearance is applied
        if (dayNightMask == Configuration.UI_MODE_NIGHT_YES || dayNightMask == Configuration.UI_MODE_NIGHT_NO) {
            recreate();
        }
    }
}
