/*
 * Lets the user draw colored marks over a screenshot bitmap and returns the resulting paths to the
 * caller. A caller builds the launch intent with getIntent, passing optional starting paths, a
 * configuration orientation and a send-bundle id, and later reads the edited paths back with
 * getResult. onCreate picks a light or dark theme, locks the orientation, builds the action bar
 * and views, then picks the paint color and styles. The save button's visibility doubles as the
 * "unsaved changes" flag: drawing shows it, clearing shows or hides it, and the back button
 * consults it before leaving.
 */
package com.jalvibex.library.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import b.ConfirmationDialog;
import b.ConfirmationListener;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.R;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.view.DrawingView;
import com.sherlock.aspectratio.AspectRatioImageView;

import java.util.ArrayList;

import v.Logger;

import z.ColoredPath;

public class EditScreenshotActivity extends Activity
{
    private static final String sLogTag = EditScreenshotActivity.class.getSimpleName();

    /**
     * Intent extra and saved-state keys share one string but live in separate bundles, so they do
     * not collide.
     */
    private static final String EXTRA_COLORED_PATHS = "jalvibex:coloredPaths";
    private static final String EXTRA_SCREEN_ORIENTATION = "jalvibex:screenOrientation";
    private static final String EXTRA_SENDBUNDLE_UUID = "jalvibex:sendBundleUUID";
    private static final String ACTIVITY_RESULT = "jalvibex:result";
    private static final String STATE_COLORED_PATHS = "jalvibex:coloredPaths";

    private AspectRatioImageView mImageView;
    private View mClearView;
    private TextView mSaveButton;
    private View mCancelButton;
    private DrawingView mDrawingView;
    private RadioGroup mLabelColorsGroup;
    private SparseIntArray mLabelControlIdToColorIdMap;
    private boolean mStartedWithPaths;
    private boolean mIsDarkModeEnabled;

    /**
     * Returns null when there is no intent or the result extra is absent, for example after a
     * cancel, so callers must check before using the list.
     */
    public static ArrayList<ColoredPath> getResult(Intent intent)
    {
        if (intent == null || !intent.hasExtra(ACTIVITY_RESULT)) {
            return null;
        }

        return intent.getParcelableArrayListExtra(ACTIVITY_RESULT);
    }

    /**
     * Each extra is added only for a non-null argument, so the activity's hasExtra checks can tell
     * an omitted argument from a supplied one.
     */
    public static Intent getIntent(Context context, ArrayList<ColoredPath> coloredPaths, Integer screenOrientation, String sendBundleInfoUUID)
    {
        Intent intent = new Intent(context, EditScreenshotActivity.class);

        if (coloredPaths != null) {
            intent.putExtra(EXTRA_COLORED_PATHS, coloredPaths);
        }

        if (screenOrientation != null) {
            intent.putExtra(EXTRA_SCREEN_ORIENTATION, screenOrientation);
        }

        if (sendBundleInfoUUID != null) {
            intent.putExtra(EXTRA_SENDBUNDLE_UUID, sendBundleInfoUUID);
        }

        return intent;
    }

    /**
     * Applies the host's appearance overrides; the clicked and normal backgrounds fall back to the
     * given drawables, and text or panel colors are only changed when set, leaving layout and
     * theme defaults otherwise. Needs mSaveButton and mCancelButton, so it runs after
     * initializeViews.
     */
    private void applyStyle()
    {
        JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();

        // Action Bar: background and text colors:
        SendBundleActivity.setViewClickedBackgroundColor(mSaveButton, this, appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked, appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);
        SendBundleActivity.setViewClickedBackgroundColor(mCancelButton, this, appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked, appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);

        if (appearance.ReportActionBarTextColor != null)
        {
            mSaveButton.setTextColor(appearance.ReportActionBarTextColor);
        }

        // Bottom background:
        if (appearance.ReportBackgroundColor != null)
        {
            findViewById(R.id.bottomPanel).setBackgroundColor(appearance.ReportBackgroundColor);
        }
    }

    /**
     * Installs the custom action bar layout whose positive and negative buttons initializeViews
     * looks up, so this must run first.
     */
    private void initializeActionBar()
    {
        JalvibexAppearance appearance = JalvibexManager.getInstance().getAppearance();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.jalvibex_edit_screenshot_action_bar);

        Drawable backgroundDrawable;
        // With no configured color, the background comes from the theme attribute resolved with
        // references followed, and the resolved data is used as the color value.
        if (appearance.ReportActionBarColor == null)
        {
            // Get action bar background color from the theme
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.jalvibexActionBarBackgroundColor, typedValue, true);
            int theme_color = typedValue.data;

            backgroundDrawable = new ColorDrawable(theme_color);
        }
        else
        {
            backgroundDrawable = new ColorDrawable(appearance.ReportActionBarColor);
        }

        actionBar.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Loads the screenshot and the starting drawing, and wires the click and drawing listeners.
     */
    private void initializeViews(Bundle savedInstanceState)
    {
        mImageView = (AspectRatioImageView) findViewById(R.id.image);

        Bitmap bitmap = null;
        // A send-bundle id selects a stored bitmap; without one the manager's last frame is shown.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_SENDBUNDLE_UUID))
        {
            bitmap = JalvibexManager.getInstance().getBitmap(getIntent().getStringExtra(EXTRA_SENDBUNDLE_UUID));
        }
        else
        {
            bitmap = JalvibexManager.getInstance().getLastFrame();
        }

        // Zero width or height is rejected before the division; for a 1080x1920 bitmap the ratio
        // is 1080/1920 = 0.5625.
        if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0)
        {
            mImageView.setImageBitmap(bitmap);
            mImageView.setWidthHeightRatio((float) bitmap.getWidth() / bitmap.getHeight());
        }
        else
        {
            Logger.log(sLogTag, "Last frame is not valid in EditScreenshotActivity");
        }

        mClearView = findViewById(R.id.clear);
        mClearView.setOnClickListener(mClearButtonClickListener);

        mSaveButton = (TextView)getActionBar().getCustomView().findViewById(R.id.positiveButton);
        // Hidden until something changes; haveChanges reads this visibility.
        mSaveButton.setVisibility(View.INVISIBLE);
        mSaveButton.setText(R.string.jalvibex_done);
        mSaveButton.setOnClickListener(mSaveButtonClickListener);

        mCancelButton = getActionBar().getCustomView().findViewById(R.id.negativeButton);
        mCancelButton.setOnClickListener(mCancelButtonClickListener);

        mDrawingView = (DrawingView) findViewById(R.id.drawingView);
        mDrawingView.setListener(mDrawingViewListener);
        mDrawingView.setTouchContainer((ViewGroup)findViewById(R.id.imageContainer));

        // Saved state wins over the intent, so after recreation (rotation or a night-mode switch)
        // the user's current edits are restored instead of the original input paths.
        if (savedInstanceState != null)
        {
            ArrayList<ColoredPath> coloredPaths = savedInstanceState.getParcelableArrayList(STATE_COLORED_PATHS);
            mDrawingView.setPaths(coloredPaths);
        }
        else if (getIntent() != null && getIntent().hasExtra(EXTRA_COLORED_PATHS))
        {
            ArrayList<ColoredPath> coloredPaths = getIntent().getParcelableArrayListExtra(EXTRA_COLORED_PATHS);
            mDrawingView.setPaths(coloredPaths);
        }
    }

    /**
     * Must run after initializeViews because it sets the paint color on mDrawingView.
     */
    private void initializeLabelColors()
    {
        // initialize mapping from radio button id to color id:
        mLabelControlIdToColorIdMap = new SparseIntArray();
        mLabelControlIdToColorIdMap.put(R.id.blue, R.color.jalvibex_screenshot_label_blue_color);
        mLabelControlIdToColorIdMap.put(R.id.red, R.color.jalvibex_screenshot_label_red_color);
        mLabelControlIdToColorIdMap.put(R.id.yellow, R.color.jalvibex_screenshot_label_yellow_color);
        mLabelControlIdToColorIdMap.put(R.id.green, R.color.jalvibex_screenshot_label_green_color);

        mLabelColorsGroup = (RadioGroup)findViewById(R.id.colorsGroup);
        // The listener is registered before the default button is checked, so checking it can
        // already update the paint; the explicit call below sets the same blue color either way.
        mLabelColorsGroup.setOnCheckedChangeListener(mLabelColorCheckedChangeListener);

        // Checked "blue" color by default:
        int defaultColorRadioButtonId = R.id.blue;
        RadioButton defaultColorRadioButton = (RadioButton) mLabelColorsGroup.findViewById(defaultColorRadioButtonId);
        defaultColorRadioButton.setChecked(true);

        // apply the default color to the drawing view:
        int defaultColorId = mLabelControlIdToColorIdMap.get(defaultColorRadioButtonId);
        mDrawingView.setPaintColor(getResources().getColor(defaultColorId));
    }

    /**
     * Records whether the editor opened with at least one path; a null or empty list counts as
     * none. The clear button uses this to decide whether clearing is a change.
     */
    private void initializeStartedWithPath(Intent intent)
    {
        if (intent != null && intent.hasExtra(EXTRA_COLORED_PATHS))
        {
            ArrayList<ColoredPath> coloredPaths = getIntent().getParcelableArrayListExtra(EXTRA_COLORED_PATHS);

            mStartedWithPaths = (coloredPaths != null && !coloredPaths.isEmpty());
        }
        else
        {
            mStartedWithPaths = false;
        }
    }

    /**
     * Converts the caller's Configuration orientation into a fixed requested orientation; without
     * the extra the activity keeps its default behaviour.
     */
    private void setOrientationIfNecessary(Intent intent)
    {
        if (intent != null && intent.hasExtra(EXTRA_SCREEN_ORIENTATION))
        {
            int deviceConfigurationOrientation = intent.getIntExtra(EXTRA_SCREEN_ORIENTATION, 0);
            setRequestedOrientation(convertScreenOrientationFromConfigurationToActivityInfo(deviceConfigurationOrientation));
        }
    }

    /**
     * Returns every current path, possibly an empty list after a clear, with RESULT_OK, then
     * closes.
     */
    private void handleSaveButtonClick()
    {
        Intent intent = new Intent();
        intent.putExtra(ACTIVITY_RESULT, mDrawingView.getPaths());
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Closes without calling setResult, so the caller receives the default canceled result and
     * getResult yields null.
     */
    private void handleCancelButtonClick()
    {
        finish();
    }

    private boolean haveChanges()
    {
        return (mSaveButton.getVisibility() == View.VISIBLE);
    }

    /**
     * Chooses the normal or reversed variant of the requested orientation from the current display
     * rotation and device orientation.
     */
    private static int convertScreenOrientationFromConfigurationToActivityInfo(int deviceConfigurationOrientation)
    {
        // display rotation in degrees
        int displayRotation = DeviceInfoProvider.getInstance().getRotation();
        int deviceOrientation = DeviceInfoProvider.getInstance().getOrientation();

        switch (deviceConfigurationOrientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                // Reverse portrait is chosen only when the rotation is neither 0 nor 90 and the
                // device is currently portrait; for example, a rotation of 180 with the device
                // portrait yields reverse portrait, while 90 yields plain portrait.
                if ((displayRotation == 0 || displayRotation == 90) || deviceOrientation != Configuration.ORIENTATION_PORTRAIT)
                {
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                else
                {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }

            case Configuration.ORIENTATION_LANDSCAPE:
                if ((displayRotation == 0 || displayRotation == 90) || deviceOrientation != Configuration.ORIENTATION_LANDSCAPE)
                {
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                else
                {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }

            // Any value other than portrait or landscape, including 0 when the extra was read with
            // its default, locks to landscape.
            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration)
    {
        super.onConfigurationChanged(newConfiguration);
        // Only a change in night mode matters here; an undefined night mode falls through the
        // switch and does nothing.
        int currentNightMode = newConfiguration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode)
        {
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_YES:
                // Recreates only when the new mode differs from the theme chosen in onCreate, so
                // the light or dark theme is reapplied; drawn paths survive through
                // onSaveInstanceState.
                if ((currentNightMode == Configuration.UI_MODE_NIGHT_YES) != mIsDarkModeEnabled)
                {
                    recreate();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the layout inflates with it;
        // mIsDarkModeEnabled remembers the choice for onConfigurationChanged and the confirmation
        // dialog.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES)
        {
            setTheme(R.style.JalvibexActivityLightTheme);
            mIsDarkModeEnabled = false;
        }
        else
        {
            setTheme(R.style.JalvibexActivityDarkTheme);
            mIsDarkModeEnabled = true;
        }

        Intent intent = getIntent();

        // Orientation is requested before the content view is inflated.
        setOrientationIfNecessary(intent);
        setContentView(R.layout.jalvibex_activity_edit_screenshot);

        initializeActionBar();
        initializeViews(savedInstanceState);
        initializeStartedWithPath(intent);
        initializeLabelColors();

        applyStyle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stores the current paths so initializeViews can restore them after the activity is
        // recreated.
        outState.putParcelableArrayList(STATE_COLORED_PATHS, mDrawingView.getPaths());
    }

    @Override
    public void onBackPressed()
    {
        // With unsaved changes the user must choose between saving, which returns the paths, and
        // discarding, which closes with no result; otherwise back behaves normally.
        if (haveChanges())
        {
            ConfirmationDialog dialog = new ConfirmationDialog(this, mIsDarkModeEnabled);

            dialog.setTitle(getString(R.string.jalvibex_remove_screenshot_changes_title));
            dialog.setDescription(getString(R.string.jalvibex_remove_screenshot_changes_description));
            dialog.setRemoveButtonText(getString(R.string.jalvibex_remove_screenshot_changes_remove));
            dialog.setSaveButtonText(getString(R.string.jalvibex_remove_screenshot_changes_save));
            dialog.setListener(new ConfirmationListener()
            {
                @Override
                public void onSave()
                {
                    handleSaveButtonClick();
                }

                @Override
                public void onCancel()
                {
                    handleCancelButtonClick();
                }
            });
            dialog.show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Maps the checked radio button id to its color resource through the table built in
     * initializeLabelColors and resolves it to the paint color.
     */
    private final RadioGroup.OnCheckedChangeListener mLabelColorCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
    {
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            int labelColorViewId = mLabelControlIdToColorIdMap.get(checkedId);

            int labelColor = getResources().getColor(labelColorViewId);
            mDrawingView.setPaintColor(labelColor);
        }
    };

    /**
     * Wipes every drawn path and plays the clear animation on the button.
     */
    private final View.OnClickListener mClearButtonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Animation ani = AnimationUtils.loadAnimation(EditScreenshotActivity.this, R.anim.jalvibex_clear_screenshot);
            mClearView.startAnimation(ani);

            mDrawingView.clear();

            // If the editor opened with paths, clearing them differs from the input and counts as
            // a change; otherwise the drawing is back to its empty start, so the save button is
            // hidden again.
            if (mStartedWithPaths)
            {
                mSaveButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mSaveButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    private final View.OnClickListener mSaveButtonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            handleSaveButtonClick();
        }
    };

    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            handleCancelButtonClick();
        }
    };

    /**
     * Any stroke the user draws marks the screenshot as changed, which both enables saving and
     * makes back ask for confirmation.
     */
    private final DrawingView.OnDrawingChangedListener mDrawingViewListener = new DrawingView.OnDrawingChangedListener()
    {
        @Override
        public void onDrawingChanged()
        {
            mSaveButton.setVisibility(View.VISIBLE);
        }
    };
}
