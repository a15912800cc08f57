/*
 * Shows the issue-report form (summary, description, email, labels, severity and an optional
 * annotated screenshot) and hands the result back through JalvibexInternalAdapter. onCreate reads
 * the intent extras and asks the adapter whether this instance may start. It then builds the
 * layout and wires, in a fixed order, the action bar, views, style, placeholders, screenshot and
 * prefilled values. The screenshot comes from an IssueReportingRequest delivered by a callback;
 * loadScreenshot copies it into a mutable bitmap, and updateCanvasByPaths redraws that bitmap from
 * the original plus the ColoredPath strokes returned by EditScreenshotActivity. The send, discard
 * and unsupported-SDK paths report through onSendBundleActivityResult and then call
 * clearAndFinish, while a static counter lets only one instance go past onCreate at a time.
 */
package com.jalvibex.library.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.ActionDialog;
import com.jalvibex.library.ArrayUtils;
import com.jalvibex.library.JalvibexConfig;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.JalvibexResources;
import com.jalvibex.library.LifecycleEventDispatcher;
import com.jalvibex.library.ObjectUtils;
import com.jalvibex.library.SdkBridge;
import com.jalvibex.library.StringUtils;
import com.jalvibex.library.TextDialog;
import com.jalvibex.library.TimingHooks;
import com.jalvibex.library.ViewUtils;
import com.jalvibex.library.contracts.common.Callback;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SendBundleActivity extends JalvibexBaseActivity {

    private final static boolean sIsVerbose = false;

    private static final String sLogTag = "SendBundleActivity";

    /**
     * Live-instance counter, raised in onCreate on every path (including early finishes) and
     * lowered in onDestroy; onCreate refuses to start when it is already above zero, and
     * isAlreadyShown reads it.
     */
    private static int sCreatedActivitiesCount = 0;

    /**
     * Intent extra keys written by getIntent and read back by the get...Extra helpers; a missing
     * extra reads as null.
     */
    private final static String EXTRA_REPORT_SOURCE = "jalvibex:reportSource";
    private final static String EXTRA_SEND_BUNDLE_INFO = "jalvibex:sendBundleInfo";
    private final static String EXTRA_ENCRYPTION_SESSION_ID = "jalvibex:encryptionSessionId";

    /**
     * Bundle key under which onSaveInstanceState stores mPaths and onCreate restores them.
     */
    private static final String STATE_COLORED_PATHS = "jalvibex:coloredPaths";

    private TextView mVersionView;
    private TextView mDescriptionView;
    private TextView mEmailView;
    private TextView mLabelsView;
    private TextView mSummaryView;
    protected TextView mPositiveButton;
    protected View mNegativeButton;
    private TextView mEditScreenshotView;
    private View mRemoveScreenshotView;
    private View mScreenshotContainer;
    private ImageView mScreenshotView;
    /**
     * Only one dialog is tracked; each new dialog overwrites the reference, and onStop/onDestroy
     * dismiss whichever is still held.
     */
    private WeakReference<Dialog> mCurrentlyShownDialog;

    private SendBundleInfo mSendBundleInfo;
    private String mEncryptionSessionId;
    /**
     * Weak, so the request can be collected independently of this activity; every use first checks
     * get() for null.
     */
    private WeakReference<IssueReportingRequest> mIssueReportingRequest;
    /**
     * Filled by initializeSeverityViews in the order VeryLow, Medium, High, Critical, Blocker;
     * each view carries a SeverityTag as its tag.
     */
    private List<View> mSeverityViews;
    /**
     * Written by validateInputs; the send click returns early while it is false.
     */
    private boolean areInputsValid = true;

    /**
     * Annotation strokes last returned by EditScreenshotActivity, passed back to it on the next
     * edit, saved across recreation, and replayed by updateCanvasByPaths.
     */
    private final ArrayList<ColoredPath> mPaths = new ArrayList<>();

    /**
     * mInitialBitmap is the request's unannotated screenshot used as the redraw base;
     * mAnnotatedBitmap is the mutable copy that mCanvas draws into and mScreenshotView displays.
     */
    private Bitmap mInitialBitmap;
    private Bitmap mAnnotatedBitmap;

    /**
     * mPaint is created lazily in loadScreenshot; mCanvas wraps mAnnotatedBitmap and is replaced
     * whenever a new copy is made.
     */
    private Paint mPaint;
    private Canvas mCanvas;

    /**
     * Recycles both bitmaps and nulls the fields, after which getScreenshotAttrs returns null,
     * updateCanvasByPaths returns early and the send click attaches no annotated screenshot.
     */
    private void clearScreenshotResources() {
        if (mInitialBitmap != null) {
            mInitialBitmap.recycle();
            mInitialBitmap = null;
        }

        if (mAnnotatedBitmap != null) {
            mAnnotatedBitmap.recycle();
            mAnnotatedBitmap = null;
        }
    }

    private void clearResources() {
        clearScreenshotResources();

        if (mSendBundleInfo != null) {
            mSendBundleInfo = null;
        }
    }

    /**
     * Callers that end the report report the outcome to the adapter first, because clearing drops
     * the bundle info and bitmaps that the result would need.
     */
    private void clearAndFinish() {
        clearResources();
        finish();
    }

    /**
     * Each placeholder from the appearance replaces a hint only when it is non-empty; otherwise
     * the layout's own hint stays.
     */
    private void applyPlaceholdersContent() {

        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

        if (!StringUtils.isNullOrEmpty(appearance.ReportSummaryPlaceholder)) {
            mSummaryView.setHint(appearance.ReportSummaryPlaceholder);
        }

        if (!StringUtils.isNullOrEmpty(appearance.ReportDescriptionPlaceholder)) {
            mDescriptionView.setHint(appearance.ReportDescriptionPlaceholder);
        }

        if (!StringUtils.isNullOrEmpty(appearance.ReportLabelsPlaceholder)) {
            mLabelsView.setHint(appearance.ReportLabelsPlaceholder);
        }

        if (!StringUtils.isNullOrEmpty(appearance.ReportEmailPlaceholder)) {
            mEmailView.setHint(appearance.ReportEmailPlaceholder);
        }
    }

    /**
     * Every appearance colour is nullable, and a null colour leaves the layout's default in place.
     */
    private void applyStyle() {

        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

        if (appearance.ReportBackgroundColor != null) {

            View container = findViewById(JalvibexResources.reportBackground);
            container.setBackgroundColor(appearance.ReportBackgroundColor);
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

        if (appearance.ReportActionBarTextColor != null) {
            mPositiveButton.setTextColor(appearance.ReportActionBarTextColor);
        }
    }

    /**
     * Hands the current strokes, the bundle UUID and the encryption session id to the editor; its
     * answer arrives in onActivityResult under EDIT_SCREENSHOT_REQUEST_CODE.
     */
    private final @NonNull View.OnClickListener mEditScreenshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = EditScreenshotActivity.getIntent(
                SendBundleActivity.this,
                mPaths,
                mSendBundleInfo.getUUID(),
                mEncryptionSessionId
            );
            startActivityForResult(i, EDIT_SCREENSHOT_REQUEST_CODE);
        }
    };

    /**
     * Asks for confirmation instead of removing at once; the removal itself runs in
     * mRemoveScreenshotDialogClickListener.
     */
    private final @NonNull View.OnClickListener mRemoveScreenshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ActionDialog dialog = new ActionDialog(SendBundleActivity.this);

            dialog.setCallback(mRemoveScreenshotDialogClickListener);
            dialog.setTitleText(getString(JalvibexResources.removeScreenshotTitle));
            dialog.setMessage(getString(JalvibexResources.removeScreenshotMessage));
            dialog.setNegativeText(getString(JalvibexResources.removeScreenshotNegative));
            dialog.setPositiveText(getString(JalvibexResources.removeScreenshotPositive));

            dialog.show();

            mCurrentlyShownDialog = new WeakReference<Dialog>(dialog);
        }
    };

    /**
     * begin frees the bitmaps and collapses the screenshot area, so a later send goes out without
     * ScreenshotAttrs; any exception is logged rather than propagated, and end does nothing.
     */
    private final @NonNull  TimingHooks mRemoveScreenshotDialogClickListener = new TimingHooks() {
        @Override
        public void begin() {
            try {
                clearScreenshotResources();
                hideScreenshotView();
            }
            catch(Exception e)
            {
                JalvibexLog.logError(sLogTag, "onPositiveButtonClick() method failed", e);
            }
        }

        @Override
        public void end() {

        }
    };

    /**
     * The tag was set in initializeSeverityViews; updateSeverityViews then marks exactly that
     * severity as selected and dims the rest.
     */
    private final @NonNull  View.OnClickListener mLevelGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            SeverityTag tag = (SeverityTag) view.getTag();

            updateSeverityViews(tag.severity);
        }
    };

    /**
     * The listener stays registered until clearEventListeners removes it in onDestroy.
     */
    private void applySettingsForSmallScreen() {
        getWindow().getDecorView().addOnLayoutChangeListener(mLayoutChangeListener);
    }

    private final @NonNull View.OnLayoutChangeListener mLayoutChangeListener = this::onLayoutChange;

    /**
     * Shrinks the edit-screenshot label on narrow windows, using the width in dp (pixels divided
     * by density).
     */
    private void onLayoutChange(
            View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom
    ) {
        float density = DeviceInfoProvider.getInstance().getDensity();
        // Zero sizes mean the view is not measured yet and are skipped. Example: 720 px at density
        // 2.625 is about 274 dp, below 360, so the text becomes 13.5; 1080 px at density 3.0 is
        // exactly 360 dp and keeps its size. Nothing restores the size once it has shrunk.
        if (right != 0 && bottom != 0 && v.getWidth() != 0 && (v.getWidth() / density) < 360) {
            mEditScreenshotView.setTextSize(13.5f);
        }
    }

    private void clearEventListeners() {
        getWindow().getDecorView().removeOnLayoutChangeListener(mLayoutChangeListener);
    }

    /**
     * Must run before initializeViews, which looks up the send and discard buttons inside this
     * custom toolbar view.
     */
    private void initializeActionBar() {
        JalvibexCore.getInstance().getAppearance();

        ActionBar bar = getActionBar();

        if (bar != null) {
            bar.setDisplayShowCustomEnabled(true);
            bar.setCustomView(getLayoutBuilder().buildToolbar());
        }
    }

    private final View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showRemoveBugDialog();
        }
    };

    /**
     * Shared by the discard button and the back key. begin reports a cancelled report (false,
     * null) and closes the activity; end is empty, so the activity stays open.
     */
    private void showRemoveBugDialog() {

        ActionDialog removeBugDialog = new ActionDialog(SendBundleActivity.this);

        removeBugDialog.setTitleText(getString(JalvibexResources.removeBugTitle));
        removeBugDialog.setMessage(getString(JalvibexResources.removeBugMessage));
        removeBugDialog.setNegativeText(getString(JalvibexResources.removeBugNegative));
        removeBugDialog.setPositiveText(getString(JalvibexResources.removeBugPositive));

        removeBugDialog.setCallback(new TimingHooks() {
            @Override
            public void begin() {
                JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
                clearAndFinish();
            }

            @Override
            public void end() {
            }
        });

        removeBugDialog.show();

        mCurrentlyShownDialog = new WeakReference<Dialog>(removeBugDialog);
    }

    /**
     * Builds the report from the form before attaching the annotated bitmap to the request (only
     * if the request is still reachable), then reports success and closes.
     */
    private final View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (areInputsValid == false) {
                return;
            }

            SendBundleInfo info = getSendBundleInfo();
            if(mAnnotatedBitmap != null && mIssueReportingRequest != null) {
                IssueReportingRequest request = mIssueReportingRequest.get();
                if(request != null) {
                    request.setAnnotatedScreenshot(mAnnotatedBitmap);
                }
            }
            JalvibexInternalAdapter.onSendBundleActivityResult(true, info);

            clearAndFinish();
        }
    };

    /**
     * Both hooks report cancellation and finish, so the activity ends however the unsupported-SDK
     * dialog is closed.
     */
    private final @NonNull TimingHooks mUnsupportedSdkInfoListener = new TimingHooks() {
        @Override
        public void begin() {
            JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
            clearAndFinish();
        }

        @Override
        public void end() {
            JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
            clearAndFinish();
        }
    };

    /**
     * Null arguments are simply not put, and the readers below then return null for them.
     */
    public static Intent getIntent(
        Context context,
        SendBundleInfo sendBundleInfo,
        CreateIssueRequest.Source issueSource,
        @Nullable String encryptionSessionId
    ) {
        Intent i = new Intent(context, SendBundleActivity.class);
        if (sendBundleInfo != null) {
            i.putExtra(EXTRA_SEND_BUNDLE_INFO, sendBundleInfo);
        }
        if (issueSource != null) {
            i.putExtra(EXTRA_REPORT_SOURCE, issueSource);
        }
        if (encryptionSessionId != null) {
            i.putExtra(EXTRA_ENCRYPTION_SESSION_ID, encryptionSessionId);
        }
        return i;
    }

    /**
     * Returns null when the intent or the extra is absent.
     */
    private SendBundleInfo getSendBundleInfoExtra(Intent intent) {
        SendBundleInfo info = null;
        if (intent != null && intent.hasExtra(EXTRA_SEND_BUNDLE_INFO)) {
            info = (SendBundleInfo) intent.getSerializableExtra(EXTRA_SEND_BUNDLE_INFO);
        }
        return info;
    }

    @Nullable
    private String getEncryptionSessionIdExtra(Intent intent) {
        String encryptionSessionId = null;
        if (intent != null && intent.hasExtra(EXTRA_ENCRYPTION_SESSION_ID)) {
            // Read as a Serializable and cast back, which works because it was put as a String.
            encryptionSessionId = (String) intent.getSerializableExtra(EXTRA_ENCRYPTION_SESSION_ID);
        }
        return encryptionSessionId;
    }

    private CreateIssueRequest.Source getSourceExtra(Intent intent) {
        CreateIssueRequest.Source source = null;
        if (intent != null && intent.hasExtra(EXTRA_REPORT_SOURCE)) {
            source = (CreateIssueRequest.Source) intent.getSerializableExtra(EXTRA_REPORT_SOURCE);
        }
        return source;
    }

    /**
     * Starts from a copy of the incoming bundle info and overwrites the user-editable fields with
     * what the form currently shows.
     */
    private SendBundleInfo getSendBundleInfo() {
        SendBundleInfo sbi = new SendBundleInfo(mSendBundleInfo);

        sbi.Summary = ViewUtils.getTextOrEmpty(mSummaryView);

        sbi.Description = ViewUtils.getTextOrEmpty(mDescriptionView);

        String labels = ViewUtils.getTextOrDefault(mLabelsView, "");
        if (!StringUtils.isNullOrEmpty(labels)) {
            // Splits on commas with any surrounding whitespace: "ui , crash,net" gives [ui, crash,
            // net] and "ui," gives [ui], because split drops trailing empty strings. Spaces at the
            // very start or end are kept. An empty field leaves Labels as the copy had it.
            sbi.Labels = new ArrayList<>(Arrays.asList(labels.split("\\s*,\\s*")));
        }

        String updatedEmail = ViewUtils.getTextOrEmpty(mEmailView);

        // Stores a changed email in the core so that updateViews prefills it the next time the
        // form opens.
        if (!ObjectUtils.objectsEqual(updatedEmail, JalvibexCore.getInstance().getUserEmail())) {
            JalvibexCore.getInstance().setUserEmail(updatedEmail);
        }

        sbi.Email = updatedEmail;
        sbi.Severity = getCheckedSeverity();
        sbi.ScreenshotAttrs = getScreenshotAttrs();
        sbi.IssueSource = getSourceExtra(this.getIntent());

        return sbi;
    }

    /**
     * Null when there is no annotated bitmap (no screenshot, or it was removed); the flag records
     * whether any strokes were drawn.
     */
    private ScreenshotAttrs getScreenshotAttrs() {
        ScreenshotAttrs attrs = null;
        if(mAnnotatedBitmap != null) {
            boolean markedAreas = !ArrayUtils.isEmptyList(mPaths);
            attrs = new ScreenshotAttrs(mAnnotatedBitmap, markedAreas);
        }
        return attrs;
    }

    /**
     * Checks only the fields the config marks as required (labels only when they are also
     * enabled). Any text counts as present, so "   " passes. Errors show on the offending field,
     * and the results are ANDed, so one empty required field blocks sending.
     */
    private void validateInputs() {
        boolean areValid = true;
        boolean inputValid = true;
        JalvibexConfig config = JalvibexCore.getInstance().getConfig();

        // Summary
        if (config.isReportSummaryRequired()) {
            inputValid = mSummaryView.getText().length() > 0;
            areValid = areValid && inputValid;
            if (!inputValid) {
                mSummaryView.setError(getString(JalvibexResources.summaryRequiredError));
            } else {
                mSummaryView.setError(null);
            }
        }

        // Description
        if (config.isReportDescriptionRequired()) {
            inputValid = mDescriptionView.getText().length() > 0;
            areValid = areValid && inputValid;
            if (!inputValid) {
                mDescriptionView.setError(getString(JalvibexResources.descriptionRequiredError));
            } else {
                mDescriptionView.setError(null);
            }
        }

        // Email
        if (config.isReportEmailRequired()) {
            inputValid = mEmailView.getText().length() > 0;
            areValid = areValid && inputValid;
            if (!inputValid) {
                mEmailView.setError(getString(JalvibexResources.emailRequiredError));
            } else {
                mEmailView.setError(null);
            }
        }

        // Labels
        if (config.isReportLabelsEnabled() && config.isReportLabelsRequired()) {
            inputValid = mLabelsView.getText().length() > 0;
            areValid = areValid && inputValid;
            if (!inputValid) {
                mLabelsView.setError(getString(JalvibexResources.labelsRequiredError));
            } else {
                mLabelsView.setError(null);
            }
        }

        areInputsValid = areValid;
        updateElementsAfterValidation();
    }

    /**
     * INVISIBLE rather than GONE keeps the bar layout from shifting when the button disappears.
     */
    private void updateElementsAfterValidation() {
        // Hide Submit button as it is not clickable
        mPositiveButton.setEnabled(areInputsValid);
        mPositiveButton.setVisibility(areInputsValid ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Any edit re-runs validation of all required fields, so errors on other fields refresh too.
     */
    private void attachTextExistenceValidator(TextView view) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateInputs();
            }
        });
    }

    /**
     * Validation runs last because updateElementsAfterValidation needs mPositiveButton, which is
     * assigned from either the action-bar custom view or the fallback bar.
     */
    private void initializeViews() {
        JalvibexConfig config = JalvibexCore.getInstance().getConfig();

        mSummaryView = (TextView) findViewById(JalvibexResources.summaryInput);

        mDescriptionView = (TextView) findViewById(JalvibexResources.descriptionInput);

        mEmailView = (TextView) findViewById(JalvibexResources.emailInput);

        mLabelsView = (TextView) findViewById(JalvibexResources.labelsInput);

        if (config.isReportSummaryRequired()) {
            attachTextExistenceValidator(mSummaryView);
        }

        if (config.isReportDescriptionRequired()) {
            attachTextExistenceValidator(mDescriptionView);
        }

        if (config.isReportEmailRequired()) {
            attachTextExistenceValidator(mEmailView);
        }

        // Disabled labels are removed from the layout, and validateInputs then skips them as well.
        mLabelsView.setVisibility(config.isReportLabelsEnabled() ? View.VISIBLE : View.GONE);

        if (config.isReportLabelsEnabled() && config.isReportLabelsRequired()) {
            attachTextExistenceValidator(mLabelsView);
        }

        ActionBar bar = getActionBar();

        if (bar != null) {
            mPositiveButton = (TextView) bar.getCustomView().findViewById(JalvibexResources.positiveButton);
            mPositiveButton.setText(JalvibexResources.sendButtonText);
            mPositiveButton.setOnClickListener(positiveButtonClickListener);
            mNegativeButton = bar.getCustomView().findViewById(JalvibexResources.negativeButton);
            mNegativeButton.setOnClickListener(negativeButtonClickListener);
        }
        else {
            // Extract reference to fallback bar
            View barContainer =  findViewById(JalvibexResources.fallbackBarContainer);
            if (barContainer instanceof ViewGroup) {
                ViewGroup fallbackBarContainer = (ViewGroup) barContainer;
                // Index 0 puts the send bar above the existing children of the container.
                View view = getLayoutBuilder().buildSendBar();
                // Add send bar as first child of container
                fallbackBarContainer.addView(view,0);
                mPositiveButton = (TextView) view.findViewById(JalvibexResources.positiveButton);
                mNegativeButton = view.findViewById(JalvibexResources.negativeButton);
                mPositiveButton.setOnClickListener(positiveButtonClickListener);
                mNegativeButton.setOnClickListener(negativeButtonClickListener);
            }
        }

        mVersionView = (TextView) findViewById(JalvibexResources.versionLabel);
        String versionText = getString(JalvibexResources.versionName);
        // Fills {0} with the versionName resource, so the label is that string prefixed with "v".
        mVersionView.setText(StringUtils.format2("v{0}", versionText));

        initializeSeverityViews();

        mEditScreenshotView = (TextView) findViewById(JalvibexResources.editScreenshotButton);
        mEditScreenshotView.setOnClickListener(mEditScreenshotClickListener);

        mRemoveScreenshotView = findViewById(JalvibexResources.removeScreenshotButton);
        mRemoveScreenshotView.setOnClickListener(mRemoveScreenshotClickListener);

        mScreenshotContainer = findViewById(JalvibexResources.screenshotContainer);

        mScreenshotView = (ImageView) findViewById(JalvibexResources.screenshotImage);

        // Hide severity controls when the priority selector is disabled
        View selectLevelLayout = findViewById(JalvibexResources.severitySelector);
        if (!JalvibexCore.getInstance().getConfig().isShowReportPrioritySelector()) {
            selectLevelLayout.setVisibility(View.GONE);
        }

        validateInputs();
    }

    /**
     * Called directly from onCreate and again from the request callback, so every guard allows a
     * call that comes too early or too late to return quietly.
     */
    private void loadScreenshot() {
        if(mPaint == null) {
            mPaint = DrawingView.createPaint(this);
        }
        if (isFinishing()) {
            return;
        }
        // A null view means the callback fired before initializeViews (for example during
        // onSendBundleActivityStarted); the direct call after setup then loads the screenshot.
        if (mScreenshotView == null) {
            return;
        }

        if (mIssueReportingRequest == null) {
            return;
        }

        IssueReportingRequest request = mIssueReportingRequest.get();
        if(request == null) {
            return;
        }

        Bitmap bitmap = request.getScreenshot();
        // An unusable screenshot collapses its area and gives the description more room: 2 minimum
        // lines on width-matching preset screens, otherwise 3.
        if(bitmap == null || bitmap.isRecycled() ||
                bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            hideScreenshotView();
            boolean matchingPresetEnabled = DeviceInfoProvider.getInstance().isWidthMatchingPreset();
            mDescriptionView.setMinLines(matchingPresetEnabled ? 2 : 3);
            return;
        }
        mInitialBitmap = bitmap;
        // An existing annotated screenshot on the request becomes the displayed base, while
        // mInitialBitmap stays the plain one used for redraws.
        Bitmap annotated = request.getAnnotatedScreenshot();
        if (annotated != null) {
            bitmap = annotated;
        }
        // Copied as mutable ARGB_8888 so the canvas can draw strokes without touching the
        // request's bitmap.
        mAnnotatedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        mCanvas = new Canvas(mAnnotatedBitmap);
        mScreenshotView.setImageBitmap(mAnnotatedBitmap);

        if(mInitialBitmap != null &&
           (mInitialBitmap.getWidth() == 0 || mInitialBitmap.getHeight() == 0)) {
            JalvibexLog.logWarning(
                sLogTag,
                StringUtils.format2(
                    "loadScreenshot(): mInitialBitmap has size ({0};{1})",
                    mInitialBitmap.getWidth(),
                    mInitialBitmap.getHeight()
                )
            );
        }

    }

    /**
     * With the remove button gone, the description's right padding is reduced to 7 dp to reclaim
     * its space.
     */
    private void hideScreenshotView() {
        mScreenshotContainer.setVisibility(View.GONE);
        mRemoveScreenshotView.setVisibility(View.GONE);
        int padding = ViewUtils.dpToPx(this, 7);
        mDescriptionView.setPadding(
            mDescriptionView.getPaddingLeft(),
            mDescriptionView.getPaddingTop(),
            padding,
            mDescriptionView.getPaddingBottom()
        );
    }

    /**
     * Distinguishes the screenshot editor's result in onActivityResult; other request codes go to
     * the superclass.
     */
    private static final int EDIT_SCREENSHOT_REQUEST_CODE = 252;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replaces the strokes wholesale and redraws; a cancelled edit keeps the
        // previous strokes and image.
        if (requestCode == EDIT_SCREENSHOT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ArrayList<ColoredPath> result = EditScreenshotActivity.getResult(data);
                mPaths.clear();
                mPaths.addAll(result);
                updateCanvasByPaths(mPaths);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Repaints from scratch: drawing the plain screenshot over the canvas erases earlier strokes
     * before every path is replayed, so the result depends only on the list passed in.
     */
    private void updateCanvasByPaths(List<ColoredPath> paths) {
        if (mInitialBitmap == null) {
            return;
        }
        // Paint changes made here are undone by restore() afterwards.
        final PaintSnapshot savedPaint = new PaintSnapshot(mPaint);
        mCanvas.drawBitmap(mInitialBitmap, 0.f, 0.f, mPaint);
        int defaultStroke = DrawingView.getDefaultStrokeWidth(this);
        for (int i = 0; i < paths.size(); i++) {
            ColoredPath item = paths.get(i);
            // The stroke width is set from the first path only and then applies to every path,
            // scaled by that path's fraction of the bitmap width.
            if (i == 0) {
                mPaint.setStrokeWidth(defaultStroke * item.path.toFraction(mInitialBitmap.getWidth()));
            }
            mPaint.setColor(item.color);
            ViewUtils.drawSegmentsOrPoint(item.path, mInitialBitmap.getWidth(), mCanvas, mPaint);
        }
        savedPaint.restore();

        mScreenshotView.invalidate();
    }

    /**
     * Returns the first selected tag. If updateSeverityViews was given a severity matching none of
     * the five tags, nothing is selected, and the config default is logged and returned instead.
     */
    private IssueSeverity getCheckedSeverity() {
        for (View v : mSeverityViews) {
            SeverityTag tag = (SeverityTag)v.getTag();
            if (tag.selected) {
                return tag.severity;
            }
        }

        JalvibexLog.logWarning(sLogTag, "Didn't find selected severity in getCheckedSeverity() method.");
        return JalvibexCore.getInstance().getConfig().getDefaultBugPriority();
    }

    /**
     * View tag for one severity group: the severity, its selection flag, and its label and icon
     * children, looked up once.
     */
    private static final class SeverityTag {

        IssueSeverity severity;

        boolean selected;

        TextView labelView;

        ImageView iconView;

        public SeverityTag(View group, IssueSeverity issueSeverity) {
            this.severity = issueSeverity;

            this.labelView = (TextView) group.findViewById(JalvibexResources.severityLabel);
            this.iconView = (ImageView) group.findViewById(JalvibexResources.severityIcon);
        }
    }

    private void initializeSeverityViews() {

        mSeverityViews = new ArrayList<>();

        View level = findViewById(JalvibexResources.severityVeryLow);
        level.setTag(new SeverityTag(level, IssueSeverity.VeryLow));
        mSeverityViews.add(level);

        level = findViewById(JalvibexResources.severityMedium);
        level.setTag(new SeverityTag(level, IssueSeverity.Medium));
        mSeverityViews.add(level);

        level = findViewById(JalvibexResources.severityHigh);
        level.setTag(new SeverityTag(level, IssueSeverity.High));
        mSeverityViews.add(level);

        level = findViewById(JalvibexResources.severityCritical);
        level.setTag(new SeverityTag(level, IssueSeverity.Critical));
        mSeverityViews.add(level);

        level = findViewById(JalvibexResources.severityBlocker);
        level.setTag(new SeverityTag(level, IssueSeverity.Blocker));
        mSeverityViews.add(level);

        for (View v : mSeverityViews) {
            v.setOnClickListener(mLevelGroupClickListener);
        }
    }

    /**
     * The email is always prefilled from the core. Setting text here fires the validators, so
     * errors refresh for the prefilled values.
     */
    private void updateViews() {
        IssueSeverity severity = JalvibexCore.getInstance().getConfig().getDefaultBugPriority();
        mEmailView.setText(JalvibexCore.getInstance().getUserEmail());
        if (mSendBundleInfo == null)
        {
            updateSeverityViews(severity);
            return;
        }

        mSummaryView.setText(mSendBundleInfo.Summary);
        mDescriptionView.setText(mSendBundleInfo.Description);

        if (mSendBundleInfo.Labels != null) {
            // Joined with ", ", so [ui, crash] shows as "ui, crash", which getSendBundleInfo
            // splits back into the same list.
            mLabelsView.setText(TextUtils.join(", ", mSendBundleInfo.Labels));
        }

        // A severity carried in the bundle wins over the configured default.
        severity = mSendBundleInfo.Severity != null ? mSendBundleInfo.Severity : severity;

        updateSeverityViews(severity);
    }

    /**
     * The selected group gets the appearance's active label colour, or the style resolver's
     * checked colour when that is null, and a fully opaque icon. The others get ReportTextColor or
     * the unchecked colour, with an icon alpha of 255 / 5 = 51.
     */
    private void updateSeverityViews(IssueSeverity severity) {

        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();

        int activeColor = getLayoutBuilder().getStyleResolver().getBugReportingIssueCheckedColor();
        int notActiveColor = getLayoutBuilder().getStyleResolver().getBugReportingIssueUncheckedColor();

        for (View view : mSeverityViews) {

            SeverityTag tag = (SeverityTag)view.getTag();

            if (tag.severity == severity) {

                tag.labelView.setTextColor(appearance.ReportSeverityLabelActiveColor == null ?
                                                activeColor :
                                                appearance.ReportSeverityLabelActiveColor);

                ViewUtils.setImageAlpha(tag.iconView, 255);
                tag.selected = true;
            } else {
                tag.labelView.setTextColor(appearance.ReportTextColor == null ?
                                                notActiveColor :
                                                appearance.ReportTextColor);
                ViewUtils.setImageAlpha(tag.iconView, 255 / 5);
                tag.selected = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Not launched means the activity came back after the process died: the restore is
        // recorded and the activity closes without a layout. The counter is still raised, because
        // onDestroy lowers it.
        if (JalvibexInternalAdapter.isLaunched() == false) {
            super.onCreate(savedInstanceState);
            JalvibexInternalAdapter.markRestoredAfterKill(getApplication());
            sCreatedActivitiesCount++;
            finish();
            return;
        }
        mEncryptionSessionId = getEncryptionSessionIdExtra(getIntent());
        mSendBundleInfo = getSendBundleInfoExtra(getIntent());
        // Without an extra, a fresh bundle is built from the core's no-video reason and whether
        // the SDK bridge allows this session.
        if (mSendBundleInfo == null) {
            mSendBundleInfo = new SendBundleInfo(
                JalvibexCore.getInstance().getNoVideoReason(),
                SdkBridge.isAllowed(mEncryptionSessionId));
        }

        // Ignored once the activity is finishing; otherwise it keeps a weak handle to the request
        // and shows its screenshot.
        Callback<IssueReportingRequest> callback = (irr) -> {
            if (!isFinishing()) {
                mIssueReportingRequest = new WeakReference<>(irr);
                loadScreenshot();
            }
        };

        boolean start = JalvibexInternalAdapter.onSendBundleActivityStarted(this, mSendBundleInfo, callback);

        // The counter is read before this instance raises it, so a second instance created while
        // one is alive is refused even when the adapter agrees.
        start = (sCreatedActivitiesCount == 0) && start;

        super.onCreate(savedInstanceState);

        sCreatedActivitiesCount++;

        // A refused instance still has its counter raised; onDestroy, which follows finish, brings
        // it back down.
        if (start == false) {
            clearAndFinish();
            return;
        }

        // Must precede getLayoutBuilder; passing whether the action bar is missing makes the
        // layout include the fallback bar container that initializeViews fills.
        LayoutBuilder.init(this);

        LayoutBuilder viewFactory = getLayoutBuilder();

        View view = viewFactory.createSendBundleActivityLayout(getActionBar() == null);

        setContentView(view);
        ViewUtils.applyWindowInsetsPadding(findViewById(JalvibexResources.insetsContainer));
        // Order matters: the toolbar before the views that look up its buttons, the views before
        // styling, placeholders, the screenshot and the prefilled values.
        initializeActionBar();
        initializeViews();
        applyStyle();
        applyPlaceholdersContent();
        loadScreenshot();
        updateViews();

        // Show the soft keyboard right away unless in landscape or on a width-matching preset screen
        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();
        // The keyboard opens immediately only in portrait on screens that are not width-matching
        // presets.
        if (deviceInfoProvider.getOrientation() != Configuration.ORIENTATION_LANDSCAPE &&
            !deviceInfoProvider.isWidthMatchingPreset()) {
            getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        else {
            getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Restores the strokes saved in onSaveInstanceState and replays them; this draws only if
        // loadScreenshot already produced mInitialBitmap.
        if(savedInstanceState != null) {
            mPaths.clear();
            ArrayList<ColoredPath> restoredPaths = savedInstanceState.getParcelableArrayList(STATE_COLORED_PATHS);
            if(restoredPaths != null) {
                mPaths.addAll(restoredPaths);
            }
            updateCanvasByPaths(mPaths);
        }

        applySettingsForSmallScreen();
    }

    /**
     * The outdated-SDK dialog is shown on every resume while the version stays outdated.
     * AfterReportShown is dispatched on each resume, including returns from the screenshot editor.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (JalvibexCore.getInstance().isVersionOutdated()) {

            TextDialog dialog = new TextDialog(this);

            dialog.setMessage(JalvibexResources.unsupportedSdkMessage);
            dialog.setListener(mUnsupportedSdkInfoListener);

            dialog.show();

            mCurrentlyShownDialog = new WeakReference<Dialog>(dialog);
        }

        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterReportShown);
    }

    /**
     * Dismissing here keeps a dialog window from outliving the activity's visible state; onResume
     * shows the outdated-SDK dialog again if needed.
     */
    @Override
    protected void onStop() {
        dismissAnyShownDialog();

        super.onStop();
    }

    /**
     * The counter is lowered last, after the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        clearEventListeners();

        dismissAnyShownDialog();

        super.onDestroy();

        sCreatedActivitiesCount--;
    }

    /**
     * The reference is cleared only after a successful dismissal; if dismissing throws, the error
     * is logged and the reference stays.
     */
    private void dismissAnyShownDialog() {
        if (mCurrentlyShownDialog != null) {
            try {
                Dialog dialog = mCurrentlyShownDialog.get();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                mCurrentlyShownDialog = null;
            } catch (Exception e) {
                JalvibexLog.logError(sLogTag, "Failed to dismiss the dialog", e);
            }
        }
    }

    /**
     * True from the first onCreate until the matching onDestroy of any instance.
     */
    public static boolean isAlreadyShown() {
        // This also counts instances that closed inside onCreate, until their onDestroy runs.
        return sCreatedActivitiesCount > 0;
    }

    /**
     * Back asks for confirmation through the discard dialog instead of closing directly.
     */
    @Override
    public void onBackPressed() {
        showRemoveBugDialog();
    }

    /**
     * Only the strokes are saved; the bitmaps are rebuilt in onCreate by loadScreenshot and
     * updateCanvasByPaths.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_COLORED_PATHS, mPaths);
    }
}
