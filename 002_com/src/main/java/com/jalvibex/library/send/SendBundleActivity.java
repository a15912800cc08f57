/*
 * Shows a report form that collects a summary, description, email, labels and severity, plus an
 * optional annotated screenshot, and hands the result to
 * JalvibexInternalAdapter.onSendBundleActivityResult. onCreate builds the views, fills them from
 * the intent extra and core settings, and prepares two bitmaps: an untouched screenshot and a
 * mutable copy that strokes are painted onto. The stroke list mPaths is the shared state:
 * EditScreenshotActivity edits it, the saved-instance bundle carries it across recreation, and
 * updateCanvasByPaths repaints the copy from it. Text watchers re-run validateInputs on every
 * edit, which enables or dims the Send button. Sending or cancelling reports once to the adapter
 * and finishes the activity.
 */
package com.jalvibex.library.send;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvibex.library.JalvibexConfig;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.R;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.dialog.ConfirmationDialog;
import com.jalvibex.library.dialog.DialogListener;
import com.jalvibex.library.dialog.InfoDialog;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.lifecycle.LifecycleManager;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.gui.PaintState;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.view.ColoredStroke;
import com.jalvibex.library.view.DrawingView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SendBundleActivity extends Activity {
    /**
     * Tag passed to Logger calls from this activity.
     */
    private static final String sLogTag = SendBundleActivity.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /**
     * Intent and saved-state keys; getIntent writes the two extras and the getters below read them
     * back.
     */
    private static final String EXTRA_SEND_BUNDLE_INFO = "jalvibex:sendBundleInfo";
    private static final String EXTRA_REPORT_SOURCE = "jalvibex:reportSource";
    private static final String STATE_COLORED_PATHS = "jalvibex:coloredPaths";

    /**
     * Matched in onActivityResult to pick out the result of EditScreenshotActivity.
     */
    private static final int EDIT_SCREENSHOT_REQUEST_CODE = 252;

    /**
     * Found in the action bar's custom view, not in the content layout, so initializeActionBar
     * must run before initializeViews looks them up.
     */
    protected TextView mPositiveButton;
    protected View mNegativeButton;

    private TextView mDescriptionView;
    private TextView mEmailView;
    private TextView mLabelsView;
    private TextView mVersionView;
    private TextView mSummaryView;
    private List<View> mSeverityViews;

    private View mRemoveScreenshotView;
    private ImageView mScreenshotView;
    private TextView mEditScreenshotView;
    private View mScreenshotContainer;
    private View mIssueTypesPanel;

    /**
     * Starts true and is recomputed by validateInputs; the Send click listener checks it before
     * reporting.
     */
    private boolean areInputsValid = true;
    /**
     * Strokes drawn over the screenshot, in drawing order; replaced as a whole on restore or on an
     * edit result, never merged.
     */
    private final ArrayList<ColoredStroke> mPaths = new ArrayList<>();

    /**
     * mInitialBitmap is the unmodified screenshot and the base for every repaint; mAnnotatedBitmap
     * is its mutable copy that mCanvas draws into and that is shown and sent.
     */
    private Bitmap mInitialBitmap;
    private Bitmap mAnnotatedBitmap;
    private Canvas mCanvas;
    private Paint mPaint;

    /**
     * Builds the launch intent; a null argument adds no extra, and the matching getter later
     * returns null for it.
     */
    public static Intent getIntent(Context context, SendBundleInfo sendBundleInfo, CreateIssueRequest.Source source) {
        Intent intent = new Intent(context, SendBundleActivity.class);
        if (null != sendBundleInfo) {
            intent.putExtra(EXTRA_SEND_BUNDLE_INFO, sendBundleInfo);
        }

        if (null != source) {
            intent.putExtra(EXTRA_REPORT_SOURCE, source);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decided before super.onCreate and before any layout is set, so a refused start finishes
        // without building views; it is refused when the adapter rejects the start or a capture is
        // running.
        boolean dialogCanShow = JalvibexInternalAdapter.onSendBundleActivityStarted(this)
                                    && !JalvibexCore.getInstance().getCaptureState().isCapturing();

        super.onCreate(savedInstanceState);

        if (!dialogCanShow) {
            finish(); return;
        }

        // The steps below depend on order: the action bar custom view must exist before
        // initializeViews reads the buttons, views must exist before styling and screenshot
        // loading, and the severity holders must exist before updateViews selects one.
        setContentView(R.layout.jalvibex_dialog_send_bundle);

        initializeActionBar();

        initializeViews();

        applyStyle();

        loadScreenshot();

        SendBundleInfo sendBundleInfo = getSendBundleInfoExtra(getIntent());
        updateViews(sendBundleInfo);

        final DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfo();
        // The keyboard starts hidden in landscape or on a small screen and shown otherwise.
        if (deviceInfo.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE || deviceInfo.isSmallScreen(this)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // On recreation the saved strokes are repainted onto the fresh bitmap copy; this needs
        // loadScreenshot to have run first so mCanvas exists.
        if (savedInstanceState != null) {
            ArrayList<ColoredStroke> strokes = savedInstanceState.getParcelableArrayList(STATE_COLORED_PATHS);
            mPaths.clear();
            mPaths.addAll(strokes);
            updateCanvasByPaths(mPaths);
        } else if (mInitialBitmap != null) {
            // Only on first creation is the loaded screenshot registered as the original, so
            // recreation does not register it again.
            JalvibexCore.getInstance().getScreenshotStore().setOriginalScreenshot(mInitialBitmap);
        }

        applySettingsForSmallScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the wait-for-update dialog can appear more than once; either of
        // its buttons cancels the report via mUnsupportedSdkInfoListener.
        if (JalvibexCore.getInstance().isStoreIntact()) {
            InfoDialog dialog = new InfoDialog(this);
            dialog.setMessageText(R.string.jalvibex_report_wait_for_update);
            dialog.setDialogListener(this.mUnsupportedSdkInfoListener);
            dialog.show();
        }

        // The AfterReportShown event is sent on each resume, not only the first.
        LifecycleManager.getInstance().notifyEvent(LifecycleEventTypes.AfterReportShown);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the strokes so onCreate can repaint them after recreation, for example after
        // rotation.
        outState.putParcelableArrayList(STATE_COLORED_PATHS, mPaths);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the form directly; it asks for confirmation first, the same as the
        // negative button.
        showRemoveBugDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_SCREENSHOT_REQUEST_CODE) {
            // Only RESULT_OK replaces the strokes; any other result code leaves the current
            // annotations as they were.
            if (resultCode == RESULT_OK) {
                ArrayList<ColoredStroke> paths = EditScreenshotActivity.getResult(data);
                mPaths.clear();
                mPaths.addAll(paths);

                updateCanvasByPaths(mPaths);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Applies optional appearance overrides; each color left null keeps the layout's own value.
     */
    private void applyStyle() {
        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

        if (appearance.ReportBackgroundColor != null) {
            findViewById(R.id.scrollView).setBackgroundColor(appearance.ReportBackgroundColor);
        }

        if (appearance.ReportVersionColor != null) {
            mVersionView.setTextColor(appearance.ReportVersionColor);
        }

        if (appearance.ReportTextColor != null) {
            mSummaryView.setTextColor(appearance.ReportTextColor);
            mDescriptionView.setTextColor(appearance.ReportTextColor);
            mEmailView.setTextColor(appearance.ReportTextColor);
        }

        if (appearance.ReportEditTextBackgroundColor != null) {
            mSummaryView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
            mDescriptionView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
            mEmailView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
        }

        if (appearance.ReportHintColor != null) {
            mSummaryView.setHintTextColor(appearance.ReportHintColor);
            mDescriptionView.setHintTextColor(appearance.ReportHintColor);
            mEmailView.setHintTextColor(appearance.ReportHintColor);
        }

        // Both action bar buttons get the same pressed and normal backgrounds, falling back to the
        // bundled drawables when a color is null.
        setViewClickedBackgroundColor(mPositiveButton, this,
                appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked, appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);

        setViewClickedBackgroundColor(mNegativeButton, this,
                appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked, appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);

        if (appearance.ReportActionBarTextColor != null) {
            mPositiveButton.setTextColor(appearance.ReportActionBarTextColor);
        }
    }

    /**
     * Gives a view a background whose look depends on press state, using a flat rectangle of the
     * given color or the given drawable resource when the color is null.
     */
    public static void setViewClickedBackgroundColor(
            View button, Context context, Integer clickedColor, int defaultClickedDrawableId, Integer normalColor, int defaultNormalDrawableId) {
        // Below Jelly Bean the view keeps its existing background, as View.setBackground is not
        // available there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;

        Drawable clickedDrawable;
        if (clickedColor == null) {
            clickedDrawable = context.getResources().getDrawable(defaultClickedDrawableId);
        }
        else {
            clickedDrawable = new ShapeDrawable(new RectShape());
            ((ShapeDrawable) clickedDrawable).getPaint().setColor(clickedColor);
        }

        Drawable normalDrawable;
        if (normalColor == null) {
            normalDrawable = context.getResources().getDrawable(defaultNormalDrawableId);
        }
        else {
            normalDrawable = new ShapeDrawable(new RectShape());
            ((ShapeDrawable) normalDrawable).getPaint().setColor(normalColor);
        }

        StateListDrawable drawable = new StateListDrawable();

        // Order matters: a StateListDrawable uses the first entry that matches, and a pressed view
        // is also enabled, so the pressed entry must come first or it would never be chosen.
        drawable.addState(new int[]{android.R.attr.state_pressed}, clickedDrawable);
        drawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);

        button.setBackground(drawable);
    }

    /**
     * Waits for a real layout to measure width, since the window width is not known during
     * onCreate.
     */
    private void applySettingsForSmallScreen() {
        final DisplayMetrics displayMetrics = JalvibexCore.getInstance().getDeviceInfo().getDisplayMetrics(this);
        getWindow().getDecorView().addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                        // Skips layouts that have no size yet, as a zero width would mark every
                        // screen as narrow.
                        if (r == 0 || b == 0 || view.getWidth() == 0) return;
                        // Width in pixels is converted to density-independent units; for example
                        // 1000 px at density 3.0 gives about 333, under 360, so the smaller text
                        // size is used, while 1080 px at 3.0 gives 360 and keeps the default.
                        if ((view.getWidth() / displayMetrics.density) < 360) {
                            // Adjust the "Edit Screenshot" button text size on narrow screens
                            mEditScreenshotView.setTextSize(13.5f);
                        }
                    }
                }
        );
    }

    private void initializeActionBar() {
        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.jalvibex_edit_screenshot_action_bar);

        // Uses the appearance color when set, otherwise the library's dialog background color.
        actionBar.setBackgroundDrawable(new ColorDrawable(
                appearance.ReportActionBarColor == null
                    ? getResources().getColor(R.color.jalvibex_dialog_background_color)
                    : appearance.ReportActionBarColor));
    }

    /**
     * Confirming discards the report by sending a negative result with no data and finishing;
     * declining leaves the form open unchanged.
     */
    private void showRemoveBugDialog() {
        ConfirmationDialog dialog = new ConfirmationDialog(this);
        dialog.setTitleText(getString(R.string.jalvibex_delete_bug_title));
        dialog.setDescriptionText(getString(R.string.jalvibex_delete_bug_description));
        dialog.setNegativeText(getString(R.string.jalvibex_delete_bug_decline));
        dialog.setPositiveText(getString(R.string.jalvibex_delete_bug_accept));
        dialog.setDialogListener(new DialogListener() {
            @Override
            public void onPositiveButtonClick() {
                JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
                SendBundleActivity.this.finish();
            }

            @Override
            public void onNegativeButtonClick() {
            }
        });

        dialog.show();
    }

    /**
     * Reads the current form into a new SendBundleInfo; called only when sending.
     */
    private SendBundleInfo getSendBundleInfo() {
        SendBundleInfo sendBundleInfo = new SendBundleInfo(JalvibexCore.getInstance().getNoVideoReason());
        sendBundleInfo.Summary = ViewUtils.getText(mSummaryView);
        sendBundleInfo.Description = ViewUtils.getText(mDescriptionView);

        String labelsText = ViewUtils.getText(mLabelsView, "");
        // Labels stay null when the field is empty; otherwise the text is split on commas with the
        // spaces around each comma removed, so "ui , crash,net" gives ui, crash and net.
        if (!labelsText.equals("")) {
            sendBundleInfo.Labels = new ArrayList<>(
                Arrays.asList(labelsText.split("\\s*,\\s*")));
        }

        String emailText = ViewUtils.getText(mEmailView);
        // The entered email is written back through storeResource only when it differs from the
        // stored value, so later reports are prefilled with it by updateViews.
        if (!ObjectUtils.equals(emailText, JalvibexCore.getInstance().getStoredPath())) {
            JalvibexCore.getInstance().storeResource(emailText);
        }

        sendBundleInfo.Email = emailText;
        sendBundleInfo.Severity = getCheckedSeverity();
        sendBundleInfo.ScreenshotAttributes = getScreenshotAttrs();
        sendBundleInfo.IssueSource = getSourceExtra(getIntent());

        return sendBundleInfo;
    }

    /**
     * Returns null once the screenshot is removed or when none was loaded; the flag is true when
     * at least one stroke was drawn.
     */
    private ScreenshotAttrs getScreenshotAttrs() {
        if (mAnnotatedBitmap == null) { return null; }

        boolean hasLineString = !CollectionUtils.isEmpty(mPaths);
        return new ScreenshotAttrs(mAnnotatedBitmap, hasLineString);
    }

    /**
     * Each field is checked only when its config flag asks for it, and only for being non-empty;
     * setError(null) clears an earlier error once the field has text.
     */
    private void validateInputs() {
        boolean inputsValid = true;

        JalvibexConfig config = JalvibexCore.getInstance().getReportConfig();

        if (config.getLogCrashes()) {
            boolean titleValid = mSummaryView.getText().length() > 0;

            inputsValid = inputsValid && titleValid;

            if (!titleValid) {
                mSummaryView.setError(getString(R.string.jalvibex_report_summary_is_required));
            } else {
                mSummaryView.setError(null);
            }
        }

        if (config.getLogHttp()) {
            boolean descriptionValid = mDescriptionView.getText().length() > 0;

            inputsValid = inputsValid && descriptionValid;

            if (!descriptionValid) {
                mDescriptionView.setError(getString(R.string.jalvibex_report_description_is_required));
            } else {
                mDescriptionView.setError(null);
            }
        }

        if (config.getLogUi()) {
            boolean emailValid = mEmailView.getText().length() > 0;

            inputsValid = inputsValid && emailValid;

            if (!emailValid) {
                mEmailView.setError(getString(R.string.jalvibex_report_email_is_required));
            } else {
                mEmailView.setError(null);
            }
        }

        // Labels are required only when both flags are set; getLogLocation alone only makes the
        // field visible in initializeViews.
        if (config.getLogLocation() && config.getLogAnalytics()) {
            boolean labelsValid = mLabelsView.getText().length() > 0;

            inputsValid = inputsValid && labelsValid;

            if (!labelsValid) {
                mLabelsView.setError(getString(R.string.jalvibex_report_labels_is_required));
            } else {
                mLabelsView.setError(null);
            }
        }

        areInputsValid = inputsValid;

        updateElementsAfterValidation();
    }

    /**
     * Dims and disables the Send button while inputs are invalid, keeping the RGB of its text
     * color and changing only the alpha byte.
     */
    private void updateElementsAfterValidation() {
        int actionBarTextColor = mPositiveButton.getCurrentTextColor();
        int enabledAlphaMask = 0xFF000000;

        // With an override color its own alpha is kept for the enabled state; without one the
        // enabled text is fully opaque.
        Integer overrideTextColor = JalvibexCore.getInstance().getAppearance().ReportActionBarTextColor;
        if (overrideTextColor != null) {
            actionBarTextColor = overrideTextColor;
            enabledAlphaMask = actionBarTextColor & 0xFF000000;
        }

        // Disabled state uses a fixed, mostly transparent alpha
        int alphaMask = areInputsValid ? enabledAlphaMask : 0x55000000;

        // For example a text color of 0xFF336699 while invalid becomes 0x55336699, an alpha of 85
        // out of 255, and returns to 0xFF336699 once valid.
        actionBarTextColor = (actionBarTextColor & 0x00FFFFFF) | alphaMask;

        mPositiveButton.setEnabled(areInputsValid);
        mPositiveButton.setTextColor(actionBarTextColor);
    }

    private void attachTextExistenceValidator(TextView textView) {
        // Validation runs after every change, including programmatic setText calls such as those
        // in updateViews.
        textView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            public void afterTextChanged(Editable editable) {
                validateInputs();
            }
        });
    }

    private void initializeViews() {
        // Validators are attached here before updateViews fills the fields, so that filling runs
        // validation again with the real values.
        JalvibexConfig config = JalvibexCore.getInstance().getReportConfig();

        mSummaryView = (TextView) findViewById(R.id.summary);
        mDescriptionView = (TextView) findViewById(R.id.description);
        mEmailView = (TextView) findViewById(R.id.email);
        mLabelsView = (TextView) findViewById(R.id.labels);

        if (config.getLogCrashes()) {
            attachTextExistenceValidator(mSummaryView);
        }

        if (config.getLogHttp()) {
            attachTextExistenceValidator(mDescriptionView);
        }

        if (config.getLogUi()) {
            attachTextExistenceValidator(mEmailView);
        }

        // The labels field is visible only when getLogLocation is set.
        mLabelsView.setVisibility(config.getLogLocation() ? View.VISIBLE : View.GONE);

        if (config.getLogLocation() &&
            config.getLogAnalytics()) {
            attachTextExistenceValidator(mLabelsView);
        }

        mPositiveButton = (TextView) getActionBar().getCustomView().findViewById(R.id.positiveButton);
        mPositiveButton.setText(R.string.jalvibex_send);
        mPositiveButton.setOnClickListener(positiveButtonClickListener);

        mNegativeButton = getActionBar().getCustomView().findViewById(R.id.negativeButton);
        mNegativeButton.setOnClickListener(negativeButtonClickListener);

        mVersionView = (TextView) findViewById(R.id.version);
        mVersionView.setText(MessageFormat.format("v{0}", getString(R.string.jalvibex_version)));

        initializeSeverityViews();

        mEditScreenshotView = (TextView) findViewById(R.id.editScreenshot);
        mEditScreenshotView.setOnClickListener(mEditScreenshotClickListener);

        mRemoveScreenshotView = findViewById(R.id.removeScreenshot);
        mRemoveScreenshotView.setOnClickListener(mRemoveScreenshotClickListener);

        mScreenshotContainer = findViewById(R.id.screenshotContainer);

        mScreenshotView = (ImageView) findViewById(R.id.screenshot);

        mIssueTypesPanel = findViewById(R.id.issueTypesPanel);

        // The severity panel is hidden unless getAutoStart is set; a severity is still picked in
        // updateViews and sent.
        if (!JalvibexCore.getInstance().getReportConfig().getAutoStart()) {
            mIssueTypesPanel.setVisibility(View.GONE);
        }

        // First validation with empty fields so the Send button starts in the right state before
        // any typing.
        validateInputs();
    }

    /**
     * Loads the current screenshot; a missing or zero-sized bitmap hides the screenshot area and
     * gives the description fewer minimum lines instead.
     */
    private void loadScreenshot() {

        mInitialBitmap = JalvibexCore.getInstance().getScreenshotBitmap();
        if (mInitialBitmap != null && mInitialBitmap.getWidth() > 0 && mInitialBitmap.getHeight() > 0) {
            // A mutable ARGB_8888 copy is needed for a Canvas to draw on, and keeps mInitialBitmap
            // clean for repaints.
            mAnnotatedBitmap = mInitialBitmap.copy(Bitmap.Config.ARGB_8888, true);

            mCanvas = new Canvas(mAnnotatedBitmap);
            mScreenshotView.setImageBitmap(mAnnotatedBitmap);

            // Create paint
            mPaint = DrawingView.createStrokePaint(this);
        } else {
            hideScreenshotView();

            final boolean shouldDecreaseRows = JalvibexCore.getInstance().getDeviceInfo().isSmallScreen(this);
            mDescriptionView.setMinLines(shouldDecreaseRows ? 2 : 3);
        }

        // Logs the size when a bitmap exists but is empty, the case that reached the hidden branch
        // above.
        if (mInitialBitmap != null && (mInitialBitmap.getWidth() == 0 || mInitialBitmap.getHeight() == 0)) {
            Logger.d(sLogTag, MessageFormat.format("loadScreenshot(): mInitialBitmap has size ({0};{1})", mInitialBitmap.getWidth(), mInitialBitmap.getHeight()));
        }
    }

    /**
     * Used both when no screenshot is loaded and after the user removes it.
     */
    private void hideScreenshotView() {
        // Hide screenshot layout and delete screenshot button
        mScreenshotContainer.setVisibility(View.GONE);
        mRemoveScreenshotView.setVisibility(View.GONE);

        // Reset the right padding of the description view
        int paddingRight = Math.round(getResources().getDimension(R.dimen.jalvibex_padding_normal));
        mDescriptionView.setPadding(mDescriptionView.getPaddingLeft(), mDescriptionView.getPaddingTop(),
                                    paddingRight, mDescriptionView.getPaddingBottom());
    }

    /**
     * Repaints the annotated copy from scratch: the clean screenshot is drawn first to wipe
     * previous strokes, then each stroke in order with its own color, scaled against the bitmap
     * width.
     */
    private void updateCanvasByPaths(List<ColoredStroke> paths) {
        // Does nothing once the screenshot is gone, as there is no base image to draw.
        if (mInitialBitmap == null) { return; }

        // Built before any paint setter below runs, and restore is called after drawing, so the
        // width and color set here are paired with that save and restore.
        final PaintState paintState = new PaintState(mPaint);

        mCanvas.drawBitmap(mInitialBitmap, 0, 0, mPaint);

        int strokeWidthMagnifier = DrawingView.getStrokeWidthPx(this);
        for (int i = 0; i < paths.size(); ++i) {
            ColoredStroke stroke = paths.get(i);
            if (i == 0) {
                // Stroke width is computed once, from the first stroke's scale for this bitmap
                // width, and kept for the rest of the strokes.
                mPaint.setStrokeWidth(strokeWidthMagnifier * stroke.path.getScale(mInitialBitmap.getWidth()));
            }

            mPaint.setColor(stroke.color);
            ViewUtils.drawPath(stroke.path, mInitialBitmap.getWidth(), mCanvas, mPaint);
        }

        paintState.restore();

        // The view already shows mAnnotatedBitmap, so invalidating it is enough to show the new
        // strokes.
        mScreenshotView.invalidate();
    }

    /**
     * Returns null when the intent or the extra is missing, which updateViews treats as a blank
     * form with the default severity.
     */
    private SendBundleInfo getSendBundleInfoExtra(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_SEND_BUNDLE_INFO)) {
            return (SendBundleInfo) intent.getSerializableExtra(EXTRA_SEND_BUNDLE_INFO);
        }

        return null;
    }

    /**
     * Returns null when there is no source extra; the value goes straight into IssueSource.
     */
    private CreateIssueRequest.Source getSourceExtra(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_REPORT_SOURCE)) {
            return (CreateIssueRequest.Source) intent.getSerializableExtra(EXTRA_REPORT_SOURCE);
        }

        return null;
    }

    /**
     * Stored as the tag of each severity group view, pairing its severity with its label and icon
     * and holding whether it is selected.
     */
    private class SeverityViewHolder {
        IssueSeverity severity;
        boolean selected;

        TextView label;
        ImageView icon;

        public SeverityViewHolder(View view, IssueSeverity severity) {
            this.severity = severity;

            label = (TextView) view.findViewById(R.id.text);
            icon = (ImageView) view.findViewById(R.id.image);
        }
    }

    /**
     * Returns the first selected holder's severity; when none is selected it logs and falls back
     * to the config default.
     */
    private IssueSeverity getCheckedSeverity() {
        for (View severityView : mSeverityViews) {
            SeverityViewHolder holder = (SeverityViewHolder) severityView.getTag();
            if (holder.selected) { return holder.severity; }
        }

        Logger.d(sLogTag, "Didn't find selected severity in getCheckedSeverity() method.");

        return JalvibexCore.getInstance().getReportConfig().getDefaultSeverity();
    }

    /**
     * Builds the five severity groups in order from VeryLow to Blocker; all share one click
     * listener that reads the holder from the tag.
     */
    private void initializeSeverityViews() {
        mSeverityViews = new ArrayList<>();

        View view;

        view = findViewById(R.id.lowLevelGroup);
        view.setTag(new SeverityViewHolder(view, IssueSeverity.VeryLow));
        mSeverityViews.add(view);

        view = findViewById(R.id.middleLevelGroup);
        view.setTag(new SeverityViewHolder(view, IssueSeverity.Medium));
        mSeverityViews.add(view);

        view = findViewById(R.id.highLevelGroup);
        view.setTag(new SeverityViewHolder(view, IssueSeverity.High));
        mSeverityViews.add(view);

        view = findViewById(R.id.criticalLevelGroup);
        view.setTag(new SeverityViewHolder(view, IssueSeverity.Critical));
        mSeverityViews.add(view);

        view = findViewById(R.id.blockerLevelGroup);
        view.setTag(new SeverityViewHolder(view, IssueSeverity.Blocker));
        mSeverityViews.add(view);

        for (View severityView : mSeverityViews) {
            severityView.setOnClickListener(mLevelGroupClickListener);
        }
    }

    /**
     * The email field is always prefilled from getStoredPath; other fields are filled only when
     * bundle info was passed in.
     */
    private void updateViews(SendBundleInfo sendBundleInfo) {
        JalvibexConfig config = JalvibexCore.getInstance().getReportConfig();

        IssueSeverity defaultSeverity = config.getDefaultSeverity();

        mEmailView.setText(JalvibexCore.getInstance().getStoredPath());

        if (sendBundleInfo == null) {
            updateSeverityViews(defaultSeverity);
            return;
        }

        mSummaryView.setText(sendBundleInfo.Summary);
        mDescriptionView.setText(sendBundleInfo.Description);
        if (sendBundleInfo.Labels != null) {
            mLabelsView.setText(TextUtils.join(", ", sendBundleInfo.Labels));
        }

        // A bundle without a severity uses the config default.
        IssueSeverity activeSeverity = (sendBundleInfo.Severity != null)
                ? sendBundleInfo.Severity
                : defaultSeverity;

        updateSeverityViews(activeSeverity);
    }

    /**
     * Marks the holder whose severity matches as selected and clears all others; if the value
     * matches none of the five, no holder is selected and getCheckedSeverity falls back to the
     * default.
     */
    private void updateSeverityViews(IssueSeverity activeSeverity) {
        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

        for (View severityView : mSeverityViews) {
            SeverityViewHolder holder = (SeverityViewHolder) severityView.getTag();

            if (holder.severity == activeSeverity) {
                holder.label.setTextColor(
                    appearance.ReportSeverityLabelActiveColor == null
                        ? getResources().getColor(R.color.jalvibex_active_issue_type_color)
                        : appearance.ReportSeverityLabelActiveColor);

                // Selected icons are fully opaque at 255; others use 51, which is 20 percent of
                // 255.
                ViewUtils.setImageViewAlpha(holder.icon, 255);
                holder.selected = true;
            } else {
                holder.label.setTextColor(
                    appearance.ReportTextColor == null
                        ? getResources().getColor(R.color.jalvibex_dialog_text_color)
                        : appearance.ReportTextColor);

                ViewUtils.setImageViewAlpha(holder.icon, 51);
                holder.selected = false;
            }
        }
    }

    /**
     * Passes a copy target of the current strokes and the stroke limit to EditScreenshotActivity;
     * the edited list comes back in onActivityResult.
     */
    private final View.OnClickListener mEditScreenshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int maxStrokes = JalvibexCore.getInstance().getResourceStore().getMaxStrokes();
            Intent intentOpenEditScreenshotActivity = EditScreenshotActivity.getIntent(SendBundleActivity.this, mPaths, maxStrokes);
            SendBundleActivity.this.startActivityForResult(intentOpenEditScreenshotActivity, EDIT_SCREENSHOT_REQUEST_CODE);
        }
    };

    private final View.OnClickListener mRemoveScreenshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConfirmationDialog dialog = new ConfirmationDialog(SendBundleActivity.this);
            dialog.setDialogListener(mRemoveScreenshotDialogClickListener);
            dialog.setTitleText(getString(R.string.jalvibex_delete_screenshot_title));
            dialog.setDescriptionText(getString(R.string.jalvibex_delete_screenshot_description));
            dialog.setNegativeText(getString(R.string.jalvibex_delete_screenshot_decline));
            dialog.setPositiveText(getString(R.string.jalvibex_delete_screenshot_accept));
            dialog.show();
        }
    };

    /**
     * On confirmation both bitmaps are recycled and cleared, so getScreenshotAttrs returns null
     * and updateCanvasByPaths returns early from then on; any failure is logged and the form stays
     * open.
     */
    private final DialogListener mRemoveScreenshotDialogClickListener = new DialogListener() {
        @Override
        public void onPositiveButtonClick() {
            try {
                JalvibexCore.getInstance().getResourceStore().setScreenshotAttached(false);
                if (mInitialBitmap != null) {
                    mInitialBitmap.recycle();
                    mInitialBitmap = null;
                }

                if (mAnnotatedBitmap != null) {
                    mAnnotatedBitmap.recycle();
                    mAnnotatedBitmap = null;
                }

                hideScreenshotView();
            } catch (Exception e) {
                Logger.error(sLogTag, "onPositiveButtonClick() method failed", e);
            }
        }

        @Override
        public void onNegativeButtonClick() {

        }
    };

    /**
     * Selecting a group only updates the highlight; the choice is read back through the selected
     * flags when sending.
     */
    private final View.OnClickListener mLevelGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SeverityViewHolder holder = (SeverityViewHolder) view.getTag();
            updateSeverityViews(holder.severity);
        }
    };

    private View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRemoveBugDialog();
        }
    };

    /**
     * Does nothing while inputs are invalid; otherwise the annotated screenshot is stored first,
     * then the form data is reported and the activity finishes.
     */
    private View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (areInputsValid) {
                if (mAnnotatedBitmap != null) {
                    JalvibexCore.getInstance().getScreenshotStore().setAnnotatedScreenshot(mAnnotatedBitmap);
                }

                JalvibexInternalAdapter.onSendBundleActivityResult(true, getSendBundleInfo());
                finish();
            }
        }
    };

    /**
     * Closes the wait-for-update dialog by cancelling the report whichever button is pressed.
     */
    private final DialogListener mUnsupportedSdkInfoListener = new DialogListener() {
        @Override
        public void onPositiveButtonClick() {
            JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
            SendBundleActivity.this.finish();
        }

        @Override
        public void onNegativeButtonClick() {
            JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
            SendBundleActivity.this.finish();
        }
    };
}
