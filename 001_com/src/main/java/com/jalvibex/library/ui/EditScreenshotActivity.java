/*
 * Runs the screenshot annotation editor. It restores a BugReportingState from the launching
 * intent, loads the screenshot of the selected display, and lets the user draw strokes in a
 * DrawingView in a chosen color. Save writes the strokes back into the state and returns them with
 * RESULT_OK, while cancel finishes without a result. mHasChanges, set by strokes and by clearing,
 * controls both the save button's visibility and the prompt shown on back.
 */
package com.jalvibex.library.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.ActionDialog;
import com.jalvibex.library.R;
import com.jalvibex.library.StringUtils;
import com.jalvibex.library.TimingHooks;
import com.jalvibex.library.ViewUtils;
import com.jalvibex.library.reporting.JalvibexIssueReportingCoordinator;

import java.util.ArrayList;

/**
 * Lets the user draw colored annotations over one display's report screenshot and returns the
 * strokes as the activity result.
 */
public class EditScreenshotActivity extends JalvibexBaseActivity {

    /**
     * Keys of the result read by the report screen: the display edited and its strokes, next to the
     * saved BugReportingState.
     */
    private static final String EXTRA_ACTIVE_DISPLAY_ID    = "jalvibex:activeDisplayId";
    private static final String EXTRA_ACTIVE_DISPLAY_PATHS = "jalvibex:activeDisplayPaths";
    /**
     * Set only by getIntent. initializeViews passes it to the capture storage when the coordinator
     * has no report; it is null when the editor was opened through showWithResult.
     */
    private static final String EXTRA_ENCRYPTION_SESSION_ID = "jalvibex:encryptionSessionId";

    /**
     * Keys for this activity's own saved instance state, so unsaved strokes and the change flag
     * survive recreation.
     */
    private static final String STATE_INTERNAL_COLORED_PATHS = "jalvibex:coloredPathsInternal";
    private static final String STATE_HAS_CHANGES   = "jalvibex:hasChanges";

    private static final String sLogTag = "EditScreenshotActivity";

    private RatioImageView mImageView;
    private DrawingView mDrawingView;
    private RadioGroup mLabelColorsGroup;
    private TextView mSaveButton;
    private View mCancelButton;
    private View mClearView;

    /**
     * True when the selected display already had strokes at start; clearing then still counts as a
     * change.
     */
    private boolean mStartedWithPaths;
    private boolean mHasChanges = false;

    /**
     * Filled from the launching intent in initializeState and written whole into the result on
     * save.
     */
    private final BugReportingState mState = new BugReportingState();

    /**
     * Maps a color radio button id to its ARGB paint color; built in initializeLabelColors.
     */
    private SparseIntArray mLabelControlIdToColorIdMap;

    private final RadioGroup.OnCheckedChangeListener mLabelColorCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // An id missing from the map gets 0 from SparseIntArray, and 0 becomes the paint
            // color.
            final int colorId = mLabelControlIdToColorIdMap.get(checkedId);
            mDrawingView.setPaintColor(colorId);
        }
    };

    private final View.OnClickListener mClearButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDrawingView.clear();
            // Clearing a canvas that started empty returns the editor to the unchanged state and
            // hides save again, while clearing strokes that came with the report is a change worth
            // saving.
            mHasChanges = mStartedWithPaths;
            updateSaveButtonVisibility();
        }
    };

    private final View.OnClickListener mSaveButtonClickListener = v -> handleSaveButtonClick();
    private final View.OnClickListener mCancelButtonClickListener = v -> handleCancelButtonClick();
    private final DrawingView.OnStrokeListener mDrawingViewListener = () -> {
        mHasChanges = true;

        updateSaveButtonVisibility();
    };

    /**
     * Opens the editor for the state's report and selected display; the result comes back to the
     * activity with the request code.
     */
    public static void showWithResult(Activity activity, BugReportingState state, int requestCode) {
        // The whole state goes into the intent extras for initializeState to restore; no
        // encryption session id is added.
        Intent intent = new Intent(activity, EditScreenshotActivity.class);
        Bundle extras = new Bundle();
        state.saveState(extras);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the editor from the older report screen (ui/SendBundleActivity) on the default display
     * with its strokes. The report id is the bundle UUID; a report the coordinator does not hold
     * has its screenshot read from the capture storage with the encryption session id.
     */
    public static Intent getIntent(Context context, ArrayList<ColoredPath> paths, String bundleUuid, @Nullable String encryptionSessionId) {
        BugReportingState state = new BugReportingState();
        state.reportId = bundleUuid;
        state.selectedDisplayId = Display.DEFAULT_DISPLAY;
        // The given paths become the strokes of the default display, so the editor shows them and
        // returns them.
        state.pathsByDisplayId.put(state.selectedDisplayId, toStrokes(paths));
        Bundle extras = new Bundle();
        state.saveState(extras);
        return new Intent(context, EditScreenshotActivity.class).putExtras(extras).putExtra(EXTRA_ENCRYPTION_SESSION_ID, encryptionSessionId);
    }

    /**
     * The strokes of the edited display in a RESULT_OK result.
     */
    public static ArrayList<ColoredPath> getResult(Intent data) {
        // Returns null when the result has no strokes extra, since toColoredPaths maps null to
        // null.
        return toColoredPaths(data.getParcelableArrayListExtra(EXTRA_ACTIVE_DISPLAY_PATHS));
    }

    private void applyStyle() {
        AppearanceUtils.applyTextColor(mSaveButton, "Report::ActionBarTextColor");
        AppearanceUtils.applyBackgroundColor(findViewById(R.id.layout_background), "Report::BackgroundColor");
    }

    private void initializeActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(getLayoutBuilder().buildToolbar());
        }
    }

    private void initializeViews(Bundle savedInstanceState) {
        mImageView = findViewById(R.id.bgImage);

        // No screenshot is loaded for an empty report id. The image then stays empty and a warning
        // is logged.
        if (!StringUtils.isNullOrEmpty(mState.reportId)) {
            // The report is looked up through a callback, and each screenshot is shown through
            // runOnUiThread so the views are only changed on the main thread.
            JalvibexIssueReportingCoordinator.getInstance().getReport(mState.reportId, report -> {
                if (report != null) {
                    report.getScreenshot(mState.selectedDisplayId, screenshot -> runOnUiThread(() -> showScreenshot(screenshot)));
                } else {
                    // A report the coordinator does not hold has its screenshot read from storage
                    // with the session id taken from the intent.
                    Bitmap stored = JalvibexCore.getInstance().getStorage().readInitialScreenshot(mState.reportId, getIntent().getStringExtra(EXTRA_ENCRYPTION_SESSION_ID));
                    runOnUiThread(() -> showScreenshot(stored));
                }
            });
        } else {
            showScreenshot(null);
        }

        mClearView = findViewById(R.id.btn_clear);
        mClearView.setOnClickListener(mClearButtonClickListener);

        // Save and cancel come from the custom view set in initializeActionBar. Without an action
        // bar, a send bar is inserted as the first child of the parent layout instead. Save starts
        // invisible until a change shows it.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            mSaveButton = actionBar.getCustomView().findViewById(R.id.btn_save);
            mSaveButton.setVisibility(View.INVISIBLE);
            mSaveButton.setText(R.string.jalvibex_label_done);
            mSaveButton.setOnClickListener(mSaveButtonClickListener);
            mCancelButton = actionBar.getCustomView().findViewById(R.id.btn_cancel);
            mCancelButton.setOnClickListener(mCancelButtonClickListener);
        } else {
            View sendBar = getLayoutBuilder().buildSendBar();
            ViewGroup parentLayout = findViewById(R.id.layout_parent);
            if (parentLayout != null) {
                parentLayout.addView(sendBar, 0);
                mSaveButton = sendBar.findViewById(R.id.btn_save);
                mSaveButton.setVisibility(View.INVISIBLE);
                mSaveButton.setText(R.string.jalvibex_label_done);
                mSaveButton.setOnClickListener(mSaveButtonClickListener);
                mCancelButton = sendBar.findViewById(R.id.btn_cancel);
                mCancelButton.setOnClickListener(mCancelButtonClickListener);
            }
        }

        mDrawingView = findViewById(R.id.img_draw);
        mDrawingView.setListener(mDrawingViewListener);
        mDrawingView.setContainer(findViewById(R.id.layout_container));

        initializeDrawingViewPaths(savedInstanceState);
    }

    private void showScreenshot(@Nullable Bitmap screenshot) {
        // Zero width or height is rejected so the ratio never divides by zero; a 1080 by 1920
        // bitmap, for example, gives a ratio of 0.5625.
        if (screenshot != null && screenshot.getWidth() != 0 && screenshot.getHeight() != 0) {
            mImageView.setImageBitmap(screenshot);
            mImageView.setRatio((float)screenshot.getWidth() / screenshot.getHeight());
        } else {
            JalvibexLog.logWarning(sLogTag, "Failed to get screenshot in EditScreenshotActivity");
        }
    }

    /**
     * Null in, null out, so callers can tell no strokes apart from an empty list.
     */
    private static ArrayList<ColoredPath> toColoredPaths(@Nullable ArrayList<AnnotationUtils.AnnotationStroke> strokes) {
        if (strokes == null) {
            return null;
        }
        ArrayList<ColoredPath> paths = new ArrayList<>();
        for (AnnotationUtils.AnnotationStroke stroke : strokes) {
            paths.add(new ColoredPath(stroke.path, stroke.color));
        }
        return paths;
    }

    /**
     * Accepts any list but casts each element to ColoredPath, so every element must be one;
     * callers pass the DrawingView's paths.
     */
    private static ArrayList<AnnotationUtils.AnnotationStroke> toStrokes(ArrayList<?> paths) {
        ArrayList<AnnotationUtils.AnnotationStroke> strokes = new ArrayList<>();
        for (Object path : paths) {
            strokes.add(new AnnotationUtils.AnnotationStroke(((ColoredPath) path).path, ((ColoredPath) path).color));
        }
        return strokes;
    }

    /**
     * Strokes from saved instance state come first, since they hold drawing not yet saved before a
     * recreation; otherwise the state's strokes for the selected display are used. The view gets a
     * copy of the list, and with neither source it keeps its own paths.
     */
    private void initializeDrawingViewPaths(@Nullable Bundle savedInstanceState) {
        ArrayList<ColoredPath> paths = null;

        if (savedInstanceState != null) {
            paths = savedInstanceState.getParcelableArrayList(STATE_INTERNAL_COLORED_PATHS);
        }

        if (paths == null) {
            paths = toColoredPaths(mState.pathsByDisplayId.get(mState.selectedDisplayId));
        }

        if (paths != null) {
            mDrawingView.setPaths(new ArrayList<>(paths));
        }

    }

    /**
     * The default control is checked, and its mapped color is also set on the drawing view
     * directly.
     */
    private void initializeLabelColors() {
        final int defaultColorControlId = R.id.radio_control_black;

        SparseIntArray labelControlIdToColorIdMap = new SparseIntArray();
        mLabelControlIdToColorIdMap = labelControlIdToColorIdMap;

        labelControlIdToColorIdMap.put(defaultColorControlId, 0xff6394f2);
        labelControlIdToColorIdMap.put(R.id.radio_control_green, 0xfff74f57);
        labelControlIdToColorIdMap.put(R.id.radio_control_red, 0xfff1ce27);
        labelControlIdToColorIdMap.put(R.id.radio_control_pink, 0xff1fc05c);

        mLabelColorsGroup = findViewById(R.id.radio_colors);
        mLabelColorsGroup.setOnCheckedChangeListener(mLabelColorCheckedChangeListener);

        RadioButton defaultColorControl = mLabelColorsGroup.findViewById(defaultColorControlId);
        defaultColorControl.setChecked(true);
        mDrawingView.setPaintColor(labelControlIdToColorIdMap.get(defaultColorControlId));
    }

    /**
     * restoreState reports whether the intent held a state; without one, or without strokes for
     * the selected display, the editor counts as having started empty. mHasChanges comes only from
     * saved instance state, so a fresh start is unchanged.
     */
    private void initializeState(@Nullable Intent startIntent, @Nullable Bundle savedInstanceState) {
        if (mState.restoreState(this, startIntent)) {
            boolean startedWithPaths;
            ArrayList<AnnotationUtils.AnnotationStroke> paths = mState.pathsByDisplayId.get(mState.selectedDisplayId);

            if (paths == null || paths.isEmpty()) {
                startedWithPaths = false;
            } else {
                startedWithPaths = true;
            }

            mStartedWithPaths = startedWithPaths;
        } else {
            mStartedWithPaths = false;
        }

        if (savedInstanceState != null) {
            mHasChanges = savedInstanceState.getBoolean(STATE_HAS_CHANGES, false);
        }
    }

    /**
     * The strokes are stored in the state under the selected display and the whole state goes into
     * the result, with the display id and strokes also under their own keys for getResult.
     */
    private void handleSaveButtonClick() {
        Intent result = new Intent();
        ArrayList<AnnotationUtils.AnnotationStroke> strokes = toStrokes(mDrawingView.getPaths());
        mState.pathsByDisplayId.put(mState.selectedDisplayId, strokes);
        Bundle extras = new Bundle();
        mState.saveState(extras);
        result.putExtras(extras);
        result.putExtra(EXTRA_ACTIVE_DISPLAY_ID, mState.selectedDisplayId);
        result.putParcelableArrayListExtra(EXTRA_ACTIVE_DISPLAY_PATHS, strokes);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * No result is set, so the caller receives RESULT_CANCELED.
     */
    private void handleCancelButtonClick() {
        finish();
    }

    private void updateSaveButtonVisibility() {
        mSaveButton.setVisibility(mHasChanges ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the library is not launched, as after the process was killed and this activity
        // restored, it records that and finishes before building any views.
        if (!JalvibexInternalAdapter.isLaunched()) {
            JalvibexInternalAdapter.markRestoredAfterKill(getApplication());
            finish();
            return;
        }

        LayoutBuilder.applyProgrammaticTheme(this);

        RatioImageView imageView = new RatioImageView(this);
        DrawingView drawingView = new DrawingView(this);
        setContentView(getLayoutBuilder().buildScreenshotEditor(imageView, drawingView));

        ViewUtils.applyWindowInsetsPadding(findViewById(R.id.layout_parent));

        // Order matters: the state must be read before the views load its screenshot and strokes,
        // the action bar's custom view must exist before initializeViews looks up save and cancel,
        // and the colors need the drawing view.
        initializeState(getIntent(), savedInstanceState);
        initializeActionBar();
        initializeViews(savedInstanceState);
        initializeLabelColors();
        applyStyle();

        // Shows save at once when a recreation restored mHasChanges as true.
        updateSaveButtonVisibility();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the drawn strokes as a new list together with the change flag;
        // initializeDrawingViewPaths and initializeState read them back.
        outState.putParcelableArrayList(STATE_INTERNAL_COLORED_PATHS, new ArrayList<>(mDrawingView.getPaths()));
        outState.putBoolean(STATE_HAS_CHANGES, mHasChanges);
    }

    @Override
    public void onBackPressed() {
        // Without changes, back just leaves. With changes, the dialog's callback either saves
        // through begin or discards through end.
        if (mHasChanges) {
            ActionDialog dialog = new ActionDialog(this);
            dialog.setTitleText(getString(R.string.jalvibex_title_save_your_annotations));
            dialog.setMessage(getString(R.string.jalvibex_text_save_your_annotations));
            dialog.setNegativeText(getString(R.string.jalvibex_action_yes));
            dialog.setPositiveText(getString(R.string.jalvibex_action_no));
            dialog.setCallback(new TimingHooks() {
                @Override
                public void begin() {
                    handleSaveButtonClick();
                }

                @Override
                public void end() {
                    handleCancelButtonClick();
                }
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

}
