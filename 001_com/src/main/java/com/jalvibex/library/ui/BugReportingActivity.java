/*
 * Runs the in-app bug report form: summary, description, labels, email, a severity selector and
 * one preview thumbnail that stacks every display's screenshot with its annotation strokes.
 * showActivity launches it from the top activity with the report id and report in the intent.
 * onCreate builds the views, and onStart loads the report from saved state or from
 * JalvibexIssueReportingCoordinator. Screenshot work runs as callback chains, one display at a
 * time, that post each next step back with runOnUiThread. mState carries the strokes per display
 * to and from EditScreenshotActivity. Sending burns those strokes into the full screenshots,
 * uploads the report and finishes.
 */
package com.jalvibex.library.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.JalvibexLifecycle;
import com.jalvibex.library.LifecycleEventDispatcher;
import com.jalvibex.library.R;
import com.jalvibex.library.StrokeIconDrawable;
import com.jalvibex.library.ViewIds;
import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.contracts.options.IssueSeverity;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.contracts.reporting.Report;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.reporting.JalvibexIssueReportingCoordinator;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity;
import com.jalvibex.library.shared.trackers.JalvibexTrackerDisplay;
import com.jalvibex.library.shared.util.DisplayUtils;
import com.jalvibex.library.shared.util.GraphicsUtils;
import com.jalvibex.library.shared.util.ObjectUtils;
import com.jalvibex.library.shared.util.StringUtils;
import com.jalvibex.library.shared.util.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only one instance is meant to be visible at a time: the static sIsShown flag is set in onStart
 * and cleared in onStop, and both showActivity and onCreate refuse to continue while it is set.
 */
public final class BugReportingActivity extends JalvibexBaseActivity {

  private static final String TAG = BugReportingActivity.class.getSimpleName();
  private static final boolean VERBOSE = false;
  
  /**
   * Launch extras. onCreate and loadState finish the activity at once when EXTRA_REPORT_ID is null
   * or empty.
   */
  private static final String EXTRA_REPORT_ID = "jalvibex:reportId";
  private static final String EXTRA_REPORT = "jalvibex:report";
  private static final String EXTRA_ENCRYPTION_SESSION_ID = "jalvibex:encryptionSessionId";
  /**
   * These two extras are read from the screenshot editor's result intent, not from the launching
   * intent; see mergePathsFromResultExtras.
   */
  private static final String EXTRA_ACTIVE_DISPLAY_PATHS = "jalvibex:activeDisplayPaths";
  private static final String EXTRA_ACTIVE_DISPLAY_ID = "jalvibex:activeDisplayId";

  /**
   * Same key text as EXTRA_REPORT, but it lives in the saved-instance Bundle, so the two never
   * meet in one Bundle.
   */
  private static final String STATE_REPORT = "jalvibex:report";

  /**
   * True from onStart to onStop. It is volatile so that isShown reads the latest value from any
   * thread.
   */
  private static volatile boolean sIsShown = false;
  /**
   * Claimed only through trySetPending's compareAndSet. It is released by clearPending and always
   * reset in onStop.
   */
  private static final AtomicBoolean sPending = new AtomicBoolean(false);

  /**
   * The method reference is stored once so that clearEventListeners removes the same listener
   * object that applySettingsForSmallScreen added. Evaluating this::onLayoutChange a second time
   * would give a different object.
   */
  private final View.OnLayoutChangeListener mLayoutChangeListener = this::onLayoutChange;

  private List<View> mSeverityViews;
  private View mNegativeButton;
  private TextView mPositiveButton;
  private TextView mSummaryView;
  private TextView mDescriptionView;
  private TextView mLabelsView;
  private TextView mUserIdentifierView;
  private TextView mVersionView;
  private View mScreenshotContainer;
  private ImageView mScreenshotView;
  private TextView mEditScreenshotView;
  private View mRemoveScreenshotView;
  /**
   * Starts true. validateInputs at the end of initializeViews replaces it with the real result,
   * and submitReportAndClose does nothing while it is false.
   */
  private boolean areInputsValid = true;
  private Report mReport;
  /**
   * Makes onReportReady fill the fields and dispatch AfterReportShown at most once per instance,
   * even though loadState runs in both onCreate and onStart.
   */
  private boolean mAfterReportShownDispatched;

  /**
   * Holds the report id, the selected display id and pathsByDisplayId (the annotation strokes per
   * display). It is saved with the instance state, handed to the editor, and restored from the
   * editor's result.
   */
  private final BugReportingState mState = new BugReportingState();

  /**
   * The composite preview bitmap. This activity owns it: it is created in loadScreenshot and
   * recycled in clearScreenshotResources. mCanvas draws into it and is dropped at the same time.
   */
  @Nullable
  private Bitmap mAnnotatedBitmap;

  @Nullable
  private Canvas mCanvas;

  /**
   * Created lazily in loadScreenshot and used only for the preview's strokes.
   * compositeDisplayOntoPreview saves its settings with PaintSnapshot and restores them after
   * drawing.
   */
  @Nullable
  private Paint mPaint;

  /**
   * Weak reference to the last confirmation dialog, so that onStop and onDestroy can dismiss it
   * without keeping it alive.
   */
  @Nullable
  private WeakReference<Dialog> mCurrentlyShownDialog;

  /**
   * The display ids that were really drawn into the preview, in slot order. It decides between the
   * editor and the picker, and it lists the displays that removeAllScreenshotsFromReport clears.
   */
  @NonNull
  private final List<Integer> mDisplayIds = new ArrayList<>();

  /**
   * The sorted id list of the current preview pass, compared by identity. Callbacks from an older
   * pass hold a different list object and stop. clearScreenshotResources sets it to null, which
   * also stops them.
   */
  @Nullable
  private List<Integer> mPreviewIds;

  /**
   * Returns false when the form is already shown, when there is no top activity, or when
   * startActivity throws. BeforeReportShown is dispatched before startActivity, so it has fired
   * even when the start then fails.
   */
  @UiThread
  public static boolean showActivity(final @NonNull ReportingRequest reportingRequest) {
    if (BugReportingActivity.isShown()) {
      JalvibexLogger.w(TAG, "Report dialog is already shown!");
      return false;
    }

    final Activity topActivity = JalvibexTrackerActivity.getInstance().getTopActivity();
    if (topActivity == null) {
      JalvibexLogger.w(TAG, "Top activity is null!");
      return false;
    }

    final Intent intent = BugReportingActivity.getIntent(topActivity, reportingRequest.getReport(), null);

    JalvibexLifecycle.dispatchEvent("com.jalvibex.lifecycle.BeforeReportShown", reportingRequest.getId());

    try {
      topActivity.startActivity(intent);
      return true;
    } catch (Throwable ex) {
      JalvibexLogger.e(TAG, "Failed to start BugReportingActivity", ex);
    }

    return false;
  }

  /**
   * The report is cast to Parcelable, so the Report object passed in must implement it or this
   * throws ClassCastException. The encryption session id is added only when it is non-null.
   */
  public static Intent getIntent(final @NonNull Context context, final @NonNull Report report, @Nullable final String encryptionSessionId) {
    final Intent result = new Intent(context, BugReportingActivity.class);
    result.putExtra(EXTRA_REPORT_ID, report.getId());
    result.putExtra(EXTRA_REPORT, (Parcelable) report);
    if (encryptionSessionId != null) {
      result.putExtra(EXTRA_ENCRYPTION_SESSION_ID, encryptionSessionId);
    }

    return result;
  }

  public static boolean isShown() {
    return sIsShown;
  }

  /**
   * Returns true only for the caller that flips the flag from false to true. Later calls return
   * false until clearPending or onStop resets it.
   */
  public static boolean trySetPending() {
    return sPending.compareAndSet(false, true);
  }

  public static void clearPending() {
    sPending.set(false);
  }

  /**
   * Detaches the bitmap from the ImageView before recycling it, so the view no longer holds the
   * recycled bitmap. Nulling mPreviewIds ends any compositing pass that is still in flight.
   */
  private void clearScreenshotResources() {
    if (mScreenshotView != null) {
      mScreenshotView.setImageBitmap(null);
    }

    if (mAnnotatedBitmap != null) {
      mAnnotatedBitmap.recycle();
      mAnnotatedBitmap = null;
    }

    mCanvas = null;
    mDisplayIds.clear();
    mPreviewIds = null;
  }

  private void clearResources() {
    clearScreenshotResources();
  }

  private void clearAndFinish() {
    clearResources();
    finish();
  }

  /**
   * The report id always comes from the launching intent. The report is loaded before mState is
   * restored from the bundle, so a report taken from the bundle starts its preview before that
   * restore runs.
   */
  private void loadState(final @Nullable Bundle savedInstanceState) {
    final Intent intent = getIntent();

    final String reportId = intent.getStringExtra(EXTRA_REPORT_ID);
    if (StringUtils.isNullOrEmpty(reportId)) {
      JalvibexLogger.w(TAG, "Invalid activity initialization. Missing reportId");
      clearAndFinish();
      return;
    }

    loadReport(reportId, savedInstanceState);
    if (savedInstanceState != null) {
      mState.restoreState(this, savedInstanceState);
    }
  }

  /**
   * A report saved in the bundle is used at once, through the typed getParcelable on API 33 and
   * later. Otherwise the coordinator is asked asynchronously; a null answer leaves mReport and the
   * screen unchanged.
   */
  private void loadReport(final String reportId, final Bundle savedInstanceState) {
    Report report = null;
    if (savedInstanceState != null && savedInstanceState.containsKey(STATE_REPORT)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        report = savedInstanceState.getParcelable(STATE_REPORT, Report.class);
      } else {
        //noinspection deprecation
        report = savedInstanceState.getParcelable(STATE_REPORT);
      }
    }

    if (report != null) {
      mReport = report;
      mState.reportId = mReport.getId();

      loadScreenshot();
      onReportReady();
    } else {
      JalvibexIssueReportingCoordinator.getInstance().getReport(reportId, report1 -> {
        if (report1 != null) {
          mReport = report1;
          mState.reportId = mReport.getId();

          loadScreenshot();
          onReportReady();
        }
      });
    }
  }

  /**
   * Skipped while the activity is being recreated for a configuration change. Otherwise it runs at
   * most once, guarded by mAfterReportShownDispatched.
   */
  private void onReportReady() {
    if (!isChangingConfigurations()) {
      if (!mAfterReportShownDispatched) {
        mAfterReportShownDispatched = true;
        loadFieldsContents();
        LifecycleEventDispatcher.getInstance().dispatchEvent(LifecycleEventTypes.AfterReportShown);
      }
    }
  }

  /**
   * Any exception from dismiss is logged and swallowed. The reference is cleared only after a
   * successful dismiss, because the reset sits inside the try.
   */
  private void dismissAnyShownDialog() {
    if (mCurrentlyShownDialog != null) {
      try {
        final Dialog dialog = mCurrentlyShownDialog.get();
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        mCurrentlyShownDialog = null;
      } catch (Exception ex) {
        JalvibexLogger.e(TAG, "Failed to dismiss the dialog", ex);
      }
    }
  }

  /**
   * Points the result extras at the app's class loader, so the AnnotationStroke lists read later
   * in mergePathsFromResultExtras can be unparcelled.
   */
  private void ensureResultBundleClassLoader(@NonNull final Intent data) {
    final Bundle extras = data.getExtras();
    if (extras == null || getApplicationContext() == null) {
      return;
    }

    extras.setClassLoader(getApplicationContext().getClassLoader());
  }

  /**
   * Integer.MIN_VALUE marks a missing display id. A missing or empty stroke list keeps the strokes
   * already stored. Otherwise the display's list is replaced by a copy; for example, id 1 with 3
   * strokes sets pathsByDisplayId[1] to a new list of those 3 strokes.
   */
  private void mergePathsFromResultExtras(@Nullable final Intent data) {
    if (data == null) {
      return;
    }

    final int resultDisplayId = data.getIntExtra(
      EXTRA_ACTIVE_DISPLAY_ID,
      Integer.MIN_VALUE);

    if (resultDisplayId == Integer.MIN_VALUE) {
      return;
    }

    final ArrayList<AnnotationUtils.AnnotationStroke> paths = data.getParcelableArrayListExtra(
      EXTRA_ACTIVE_DISPLAY_PATHS);
    if (paths == null || paths.isEmpty()) {
      return;
    }

    mState.pathsByDisplayId.put(resultDisplayId, new ArrayList<>(paths));
  }

  /**
   * Needs initializeViews to have run first, because it dereferences mPositiveButton and the other
   * field views. The parent of the positive button is the action bar row, and it is tinted with
   * the action bar color.
   */
  private void applyAppearance() {
    AppearanceUtils.applyHint(mSummaryView, "Report::SummaryPlaceholder");
    AppearanceUtils.applyHint(mDescriptionView, "Report::DescriptionPlaceholder");
    AppearanceUtils.applyHint(mLabelsView, "Report::LabelsPlaceholder");
    AppearanceUtils.applyHint(mUserIdentifierView, "Report::EmailPlaceholder");

    AppearanceUtils.applyTextColor(mVersionView, "Report::VersionColor");

    AppearanceUtils.applyBackgroundColor(findViewById(ViewIds.reportRoot), "Report::BackgroundColor");
    AppearanceUtils.applyTextColor(mSummaryView, "Report::TextColor");
    AppearanceUtils.applyTextColor(mDescriptionView, "Report::TextColor");
    AppearanceUtils.applyTextColor(mUserIdentifierView, "Report::TextColor");
    AppearanceUtils.applyBackgroundColor(mSummaryView, "Report::EditTextBackgroundColor");
    AppearanceUtils.applyBackgroundColor(mDescriptionView, "Report::EditTextBackgroundColor");
    AppearanceUtils.applyBackgroundColor(mUserIdentifierView, "Report::EditTextBackgroundColor");
    AppearanceUtils.applyHintColor(mSummaryView, "Report::HintColor");
    AppearanceUtils.applyHintColor(mDescriptionView, "Report::HintColor");
    AppearanceUtils.applyHintColor(mUserIdentifierView, "Report::HintColor");
    AppearanceUtils.applyTextColor(mPositiveButton, "Report::ActionBarTextColor");
    final Integer actionBarColor = AppearanceUtils.getAppearanceColor("Report::ActionBarColor");
    if (actionBarColor != null && getActionBar() != null) {
      getActionBar().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(actionBarColor));
    }
    AppearanceUtils.applyBackgroundColor((View) mPositiveButton.getParent(), "Report::ActionBarColor");
    AppearanceUtils.applyClickedBackgroundColor(mPositiveButton, "Report::ActionBarButtonBackgroundClickedColor", "Report::ActionBarColor");
    AppearanceUtils.applyClickedBackgroundColor(mNegativeButton, "Report::ActionBarButtonBackgroundClickedColor", "Report::ActionBarColor");
  }

  @SuppressWarnings({"unused", "RedundantSuppression"})
  private void applySettingsForSmallScreen() {
    // Registered on the decor view and removed again in onDestroy through clearEventListeners.
    getWindow().getDecorView().addOnLayoutChangeListener(mLayoutChangeListener);
  }

  private void clearEventListeners() {
    getWindow().getDecorView().removeOnLayoutChangeListener(mLayoutChangeListener);
  }

  /**
   * Converts the window width from pixels to dp using the display's density. For example, 1000 px
   * at density 3 is about 333 dp, which is below 360, so the edit label shrinks to 13.5. Nothing
   * here resizes the label back on a wider layout.
   */
  private void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    final int displayId = DisplayUtils.getDisplayIdOrDefaultId(v);
    final JalvibexTrackerDisplay.DisplayMetrics displayMetrics =
      JalvibexTrackerDisplay.getInstance().getDisplayMetrics(displayId);
    if (displayMetrics == null) {
      return;
    }

    final float density = displayMetrics.getDensity();

    // Layout passes that report zero size are ignored.
    if (right != 0 && bottom != 0 && v.getWidth() != 0) {
      // Shrink the edit label on narrow screens
      if (v.getWidth() / density < 360.0f) {
        mEditScreenshotView.setTextSize(13.5f);
      }
    }
  }

  /**
   * The custom view holds the positive and negative buttons that initializeViews looks up through
   * actionBar.getCustomView().
   */
  private void initializeActionBar() {
    final ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setCustomView(getLayoutBuilder().createDefaultJalvibexActionBarLayout());
    }
  }

  /**
   * Accepting discards the report through the coordinator and finishes the activity. Declining
   * only closes the dialog. onBackPressed uses the same dialog.
   */
  private void showRemoveBugDialog() {
    final ConfirmationDialog dialog = new ConfirmationDialog(this);
    dialog.setTitle(getString(R.string.jalvibex_delete_bug_title));
    dialog.setMessage(getString(R.string.jalvibex_delete_bug_description));
    dialog.setDeclineText(getString(R.string.jalvibex_delete_bug_decline));
    dialog.setAcceptText(getString(R.string.jalvibex_delete_bug_accept));
    dialog.setResultCallback(buttonType -> {
      if (buttonType.isPositive()) {
        JalvibexIssueReportingCoordinator.getInstance().discardReport(mReport);
        clearAndFinish();
      }
    });
    dialog.show();

    mCurrentlyShownDialog = new WeakReference<Dialog>(dialog);
  }

  /**
   * Copies the form into mReport. Labels are split on commas and trim the whitespace around each
   * comma, so "ui, crash ,net" gives ui, crash and net. An empty labels field leaves the report's
   * existing labels alone.
   */
  private void updateReportWithData() {
    mReport.setSummary(UIUtils.getText(mSummaryView));
    mReport.setDescription(UIUtils.getText(mDescriptionView));

    final String labelsString = UIUtils.getText(mLabelsView, "");
    if (!StringUtils.isNullOrEmpty(labelsString)) {
      mReport.clearLabels();
      mReport.addLabels(Arrays.asList(labelsString.split("\\s*,\\s*")));
    }

    mReport.setSeverity(getCheckedSeverity());

    final String identifier = UIUtils.getText(mUserIdentifierView);
    // The user's email (the core's and the global user identifier) is written only when it
    // differs, but the report always gets the field's value.
    if (!ObjectUtils.equals(identifier, JalvibexEnvironment.getInstance().getUserIdentifier())) {
      JalvibexInternal.setEmail(identifier);
    }
    mReport.setEmail(identifier);
  }

  /**
   * Each enabled requirement is checked and errors are set or cleared field by field. The checks
   * after the first AND their result into isValid, so one empty required field disables sending.
   * Labels count only when they are both enabled and required.
   */
  private void validateInputs() {
    final OptionsContainer options = JalvibexEnvironment.getInstance().getOptions();

    boolean isValid = true;

    if (options.<Boolean>getOption("com.jalvibex.option.reporting.ui.summary-required", false)) {
      isValid = mSummaryView.getText().length() > 0;
      if (!isValid) {
        mSummaryView.setError(getString(R.string.jalvibex_report_summary_is_required));
      } else {
        mSummaryView.setError(null);
      }
    }

    if (options.<Boolean>getOption("com.jalvibex.option.reporting.ui.description-required", false)) {
      final boolean isDescriptionValid = mDescriptionView.getText().length() > 0;
      isValid = isValid && isDescriptionValid;
      if (!isDescriptionValid) {
        mDescriptionView.setError(getString(R.string.jalvibex_report_description_is_required));
      } else {
        mDescriptionView.setError(null);
      }
    }

    if (options.<Boolean>getOption("com.jalvibex.option.reporting.ui.email-required", false)) {
      final boolean isEmailValid = mUserIdentifierView.getText().length() > 0;
      isValid = isValid && isEmailValid;
      if (!isEmailValid) {
        mUserIdentifierView.setError(getString(R.string.jalvibex_report_email_is_required));
      } else {
        mUserIdentifierView.setError(null);
      }
    }

    if (options.<Boolean>getOption("com.jalvibex.option.reporting.ui.labels-enabled", false) && options.<Boolean>getOption("com.jalvibex.option.reporting.ui.labels-required", false)) {
      final boolean areLabelsValid = mLabelsView.getText().length() > 0;
      isValid = isValid && areLabelsValid;
      if (!areLabelsValid) {
        mLabelsView.setError(getString(R.string.jalvibex_report_labels_is_required));
      } else {
        mLabelsView.setError(null);
      }
    }
    areInputsValid = isValid;
    updateElementsAfterValidation();
  }

  /**
   * INVISIBLE rather than GONE, so the action bar layout keeps its shape while Send is hidden.
   */
  private void updateElementsAfterValidation() {
    mPositiveButton.setEnabled(areInputsValid);
    mPositiveButton.setVisibility(areInputsValid ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Any edit in this field re-runs validation for every field, not only for this one.
   */
  private void attachTextExistenceValidator(final TextView tv) {
    tv.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        validateInputs();
      }
    });
  }

  /**
   * Validators are attached only to fields the options mark as required. With a system action bar
   * the Send and discard buttons come from its custom view; without one, a custom bar is inserted
   * as the first child of the top container.
   */
  private void initializeViews() {
    final OptionsContainer options = JalvibexEnvironment.getInstance().getOptions();

    this.mSummaryView = this.findViewById(ViewIds.summary);
    this.mDescriptionView = this.findViewById(ViewIds.description);
    this.mUserIdentifierView = this.findViewById(ViewIds.userIdentifier);
    this.mLabelsView = this.findViewById(ViewIds.labels);

    if (options.<Boolean>getOption("com.jalvibex.option.reporting.ui.summary-required", false)) {
      attachTextExistenceValidator(mSummaryView);
    }

    if (options.<Boolean>getOption("com.jalvibex.option.reporting.ui.description-required", false)) {
      attachTextExistenceValidator(mDescriptionView);
    }

    if (options.<Boolean>getOption("com.jalvibex.option.reporting.ui.email-required", false)) {
      attachTextExistenceValidator(mUserIdentifierView);
    }

    // The email field is prefilled from the environment's user identifier when that is non-empty.
    final String userIdentifier = JalvibexEnvironment.getInstance().getUserIdentifier();
    if (!StringUtils.isNullOrEmpty(userIdentifier)) {
      this.mUserIdentifierView.setText(userIdentifier);
    }

    final boolean labelsEnabled = options.<Boolean>getOption("com.jalvibex.option.reporting.ui.labels-enabled", false);
    final boolean labelsRequired = options.<Boolean>getOption("com.jalvibex.option.reporting.ui.labels-required", false);
    this.mLabelsView.setVisibility(labelsEnabled ? View.VISIBLE : View.GONE);

    if (labelsEnabled && labelsRequired) {
      attachTextExistenceValidator(mLabelsView);
    }

    final ActionBar actionBar = this.getActionBar();
    if (actionBar != null) {
      this.mPositiveButton = actionBar.getCustomView().findViewById(ViewIds.positiveButton);
      this.mPositiveButton.setText(getString(R.string.jalvibex_send));
      this.mPositiveButton.setOnClickListener(positiveButtonClickListener);

      this.mNegativeButton = actionBar.getCustomView().findViewById(ViewIds.negativeButton);
      this.mNegativeButton.setOnClickListener(negativeButtonClickListener);

    } else {
      final View contentView = this.findViewById(ViewIds.topContainer);
      if (contentView instanceof ViewGroup) {
        final ViewGroup topView = (ViewGroup)contentView;
        final View view = getLayoutBuilder().createCustomActionBar();
        topView.addView(view, 0);

        this.mPositiveButton = view.findViewById(ViewIds.positiveButton);
        this.mNegativeButton = view.findViewById(ViewIds.negativeButton);

        this.mPositiveButton.setOnClickListener(positiveButtonClickListener);
        this.mNegativeButton.setOnClickListener(negativeButtonClickListener);
      }
    }

    mVersionView = this.findViewById(ViewIds.version);
    // The version label is "v" followed by the library's version string resource.
    mVersionView.setText(StringUtils.formatWithDefaultLocale("v{0}", getString(R.string.jalvibex_version)));

    initializeSeverityViews();

    this.mEditScreenshotView = this.findViewById(ViewIds.editScreenshot);
    this.mEditScreenshotView.setOnClickListener(mEditScreenshotClickListener);

    this.mRemoveScreenshotView = this.findViewById(ViewIds.removeScreenshot);
    this.mRemoveScreenshotView.setOnClickListener(mRemoveScreenshotClickListener);

    this.mScreenshotContainer = this.findViewById(ViewIds.screenshotContainer);
    this.mScreenshotContainer.setOnClickListener(mScreenshotContainerClickListener);

    this.mScreenshotView = this.findViewById(ViewIds.screenshot);

    // The selector is only hidden when the option is off. The severity is still read from the tags
    // on submit, and it holds whatever loadFieldsContents selected.
    final boolean enablePriorityOption = options.<Boolean>getOption("com.jalvibex.option.reporting.ui.priority-selector-enabled", false);
    if (!enablePriorityOption) {
      final View prioritySelector = this.findViewById(ViewIds.prioritySelector);
      if (prioritySelector != null) {
        prioritySelector.setVisibility(View.GONE);
      }
    }

    // Runs once up front so that the Send button already matches the prefilled fields.
    validateInputs();
  }

  /**
   * The paint is created before the early returns so that later compositing passes find it. Ids
   * are sorted so that slot order stays stable. The square composite is 77 dp plus 5 dp per extra
   * display; for example, 3 displays at density 2 give 154 + 2 × 10 = 174 px.
   */
  private void loadScreenshot() {
    if (mPaint == null) {
      mPaint = AnnotationUtils.createPaint(this);
    }

    if (isFinishing() || mScreenshotView == null) {
      return;
    }

    final Report report = mReport;
    if (report == null) {
      return;
    }

    final List<Integer> displayIds = report.getScreenshotDisplayIds();
    // Hides the screenshot area when the report has no screenshots.
    if (displayIds == null || displayIds.isEmpty()) {
      hideScreenshotView();
      return;
    }

    final List<Integer> ordered = new ArrayList<>(displayIds);
    Collections.sort(ordered);

    // Must come before mPreviewIds is assigned, because clearScreenshotResources sets that field
    // to null. Running it first also ends any earlier pass.
    clearScreenshotResources();
    mPreviewIds = ordered;

    final int displayCount = ordered.size();
    final int spacingPx = UIUtils.dipsToPixels(this, 5);
    final int imageSizePx = UIUtils.dipsToPixels(this, 77);
    final int compositeSizePx = imageSizePx + (displayCount - 1) * spacingPx;

    try {
      mAnnotatedBitmap = Bitmap.createBitmap(compositeSizePx, compositeSizePx, Bitmap.Config.ARGB_8888);
      mCanvas = new Canvas(mAnnotatedBitmap);
    } catch (OutOfMemoryError ex) {
      JalvibexLogger.e(TAG, "OOM creating preview bitmap", ex);
      hideScreenshotView();
      return;
    }

    compositePreviewSequentially(report, ordered, 0, 0);
  }

  /**
   * Draws one display per step. The next step starts only after the current screenshot has been
   * fetched, scaled and drawn. validCount counts the slots actually drawn, so a skipped display
   * leaves no gap in the stack.
   */
  private void compositePreviewSequentially(
    @NonNull Report report,
    @NonNull List<Integer> orderedIds,
    int index,
    int validCount) {

    // This pass has been replaced or cancelled, so nothing more is drawn.
    if (orderedIds != mPreviewIds) {
      return;
    }

    if (index >= orderedIds.size()) {
      // After the last id the result is shown on the UI thread. When no display could be drawn,
      // the resources are released and the area is hidden.
      runOnUiThread(() -> {
        if (validCount == 0 || mAnnotatedBitmap == null) {
          clearScreenshotResources();
          hideScreenshotView();
        } else {
          mScreenshotView.setImageBitmap(mAnnotatedBitmap);
          mScreenshotView.invalidate();
        }
      });
      return;
    }

    if (isFinishing()) {
      return;
    }

    final int displayId = orderedIds.get(index);

    // Every continuation from this callback goes through runOnUiThread, so the canvas and the
    // fields are touched only on the UI thread.
    report.getScreenshot(displayId, fullBitmap -> {
      if (fullBitmap == null || fullBitmap.isRecycled() ||
          fullBitmap.getWidth() <= 0 || fullBitmap.getHeight() <= 0) {
        // An unusable screenshot is skipped, and validCount stays as it was.
        runOnUiThread(() -> compositePreviewSequentially(report, orderedIds, index + 1, validCount));
        return;
      }

      Bitmap scaledBitmap;
      try {
        // The thumbnail is reduced to at most 200 px before it is posted, and the full-size bitmap
        // is recycled immediately.
        scaledBitmap = scaleDownPreservingAspectRatio(fullBitmap, SCREENSHOT_THUMB_MAX_SIZE_PX);
        fullBitmap.recycle();
      } catch (OutOfMemoryError ex) {
        fullBitmap.recycle();
        JalvibexLogger.e(TAG, "OOM scaling preview for display " + displayId, ex);
        runOnUiThread(() -> compositePreviewSequentially(report, orderedIds, index + 1, validCount));
        return;
      }

      final Bitmap finalBitmap = scaledBitmap;
      runOnUiThread(() -> {
        // Checked again here because a newer pass may have started while this bitmap was being
        // scaled. The stale thumbnail is recycled instead of drawn.
        if (orderedIds != mPreviewIds) {
          finalBitmap.recycle();
          return;
        }
        int nextValidCount = compositeDisplayOntoPreview(displayId, finalBitmap, validCount);
        finalBitmap.recycle();
        compositePreviewSequentially(report, orderedIds, index + 1, nextValidCount);
      });
    });
  }

  /**
   * Composites a single display screenshot onto the preview bitmap at the slot corresponding to validCount, then draws the
   * display's annotations on top, clipped to the slot area. Returns validCount + 1 when the display was drawn, otherwise
   * validCount.
   */
  @UiThread
  private int compositeDisplayOntoPreview(int displayId, @NonNull Bitmap scaledBitmap, int validCount) {
    // Returns validCount unchanged when the preview was already released, so this slot is not
    // counted.
    if (mAnnotatedBitmap == null || mCanvas == null) {
      return validCount;
    }

    if (GraphicsUtils.isEmptyBitmap(scaledBitmap)) {
      return validCount;
    }

    final int spacingPx = UIUtils.dipsToPixels(this, 5);
    final int slotSize = UIUtils.dipsToPixels(this, 77);
    // Each drawn slot moves down and right by the spacing. For example, validCount 2 with 10 px
    // spacing puts the slot at (20, 20).
    final int startLeft = validCount * spacingPx;
    final int startTop = validCount * spacingPx;

    // Use standard 'fit-center' logic to preserve aspect ratio within the slot
    final int bitmapWidth = scaledBitmap.getWidth();
    final int bitmapHeight = scaledBitmap.getHeight();
    // Fit-center example: a 100×200 thumbnail in a 154 px slot scales by min(1.54, 0.77) = 0.77 to
    // 77×154. That gives destLeft = 20 + 77 / 2 = 58 and destTop = 20.
    final float scaleFactor = Math.min((float) slotSize / bitmapWidth, (float) slotSize / bitmapHeight);
    final int drawWidth = Math.max(1, Math.round(bitmapWidth * scaleFactor));
    final int drawHeight = Math.max(1, Math.round(bitmapHeight * scaleFactor));
    final int destLeft = startLeft + (slotSize - drawWidth) / 2;
    final int destTop = startTop + (slotSize - drawHeight) / 2;

    Paint slotPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    slotPaint.setColor(0xFF1A1A1A);
    // The whole slot is filled before the image is drawn, so the letterbox bars around a fitted
    // image show this fill and not the slots underneath.
    mCanvas.drawRect(startLeft, startTop, startLeft + slotSize, startTop + slotSize, slotPaint);

    Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
    Rect dst = new Rect(destLeft, destTop, destLeft + drawWidth, destTop + drawHeight);
    mCanvas.drawBitmap(scaledBitmap, src, dst, slotPaint);

    final ArrayList<AnnotationUtils.AnnotationStroke> paths = mState.pathsByDisplayId.get(displayId);
    if (paths != null && !paths.isEmpty()) {
      mCanvas.save();
      // The clip keeps strokes inside this slot, so they cannot spill onto the neighbouring
      // stacked slots.
      mCanvas.clipRect(startLeft, startTop, startLeft + slotSize, startTop + slotSize);

      final PaintSnapshot guard = new PaintSnapshot(mPaint);
      final int baseStrokeWidth = AnnotationUtils.getStrokeWidth(this);

      for (int i = 0; i < paths.size(); i++) {
        final AnnotationUtils.AnnotationStroke drawingPath = paths.get(i);
        if (drawingPath == null) {
          continue;
        }

        // The stroke width is worked out once, from the stroke at index 0 scaled to drawWidth, and
        // kept for all strokes. Only the color changes from stroke to stroke.
        if (i == 0) {
          mPaint.setStrokeWidth(baseStrokeWidth * drawingPath.scaleWidth(drawWidth));
        }

        mPaint.setColor(drawingPath.color);
        drawPathAtOffset(drawingPath, drawWidth, destLeft, destTop, mCanvas, mPaint);
      }

      guard.restore();
      mCanvas.restore();
    }

    // Records the display in slot order, and makes sure pathsByDisplayId has a key for it even
    // when it has no strokes yet.
    mDisplayIds.add(displayId);
    if (!mState.pathsByDisplayId.containsKey(displayId)) {
      mState.pathsByDisplayId.put(displayId, new ArrayList<>());
    }

    return validCount + 1;
  }

  /**
   * The longest side of a preview thumbnail before it is fitted into a slot.
   */
  private static final int SCREENSHOT_THUMB_MAX_SIZE_PX = 200;

  /**
   * When both sides already fit, it returns a copy instead of the source, so callers can always
   * recycle the source. Otherwise it scales by the tighter ratio: 1080×2400 with a 200 limit gives
   * scale 0.0833 and 90×200. Each side is at least 1 px.
   */
  private static Bitmap scaleDownPreservingAspectRatio(@NonNull Bitmap source, int maxSizePx) {
    final int srcWidth = source.getWidth();
    final int srcHeight = source.getHeight();

    if (srcWidth <= maxSizePx && srcHeight <= maxSizePx) {
      final Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
      return source.copy(config, source.isMutable());
    }

    final float scale = Math.min((float) maxSizePx / srcWidth, (float) maxSizePx / srcHeight);
    final int destWidth = Math.max(1, Math.round(srcWidth * scale));
    final int destHeight = Math.max(1, Math.round(srcHeight * scale));

    return Bitmap.createScaledBitmap(source, destWidth, destHeight, true);
  }

  /**
   * Hides the preview and its remove button together.
   */
  private void hideScreenshotView() {
    mScreenshotContainer.setVisibility(View.GONE);
    mRemoveScreenshotView.setVisibility(View.GONE);

    // put back padding to the right of description TextView, because now there is no screenshot view for which we need this extra space
    final int dp7 = UIUtils.dipsToPixels(this, 7);
    mDescriptionView.setPadding(
      mDescriptionView.getPaddingLeft(),
      mDescriptionView.getPaddingTop(),
      dp7,
      mDescriptionView.getPaddingBottom()
    );
  }

  /**
   * Stroke coordinates are scaled to targetWidth and then shifted by the offset. A one-point
   * stroke is drawn with drawPoint, so a single tap still leaves a mark. Longer strokes are drawn
   * under a translated canvas, and the canvas is restored afterwards.
   */
  private static void drawPathAtOffset(
    final @NonNull AnnotationUtils.AnnotationStroke drawingPath,
    final int targetWidth,
    final int offsetX,
    final int offsetY,
    final @NonNull Canvas canvas,
    final @NonNull Paint paint) {

    if (drawingPath.points.size() == 1) {
      final PointF point = drawingPath.pointAt(0, targetWidth);
      canvas.drawPoint(offsetX + point.x, offsetY + point.y, paint);
    } else {
      final Path path = drawingPath.toPath(targetWidth);
      canvas.save();
      canvas.translate(offsetX, offsetY);
      canvas.drawPath(path, paint);
      canvas.restore();
    }
  }

  /**
   * Returns the first checked tag's severity. When no tag is checked, it falls back to the
   * configured default priority, or VeryLow when that option is unset.
   */
  @NonNull
  private IssueSeverity getCheckedSeverity() {
    for (final View view : mSeverityViews) {
      final SeverityTag tag = (SeverityTag)view.getTag();
      if (tag.checked) {
        return tag.severity;
      }
    }

    JalvibexLogger.w(TAG, "Didn't find selected severity in getCheckedSeverity() method.");
    return JalvibexEnvironment.getInstance().getOptions().getOption("com.jalvibex.option.reporting.defaults.bug-priority", IssueSeverity.VeryLow);
  }

  /**
   * Attaches a SeverityTag to each of the five groups, in order from VeryLow to Blocker, and gives
   * them all one shared click listener.
   */
  private void initializeSeverityViews() {
    View view;
    this.mSeverityViews = new ArrayList<>();

    view = findViewById(ViewIds.severityVeryLow);
    view.setTag(new SeverityTag(view, IssueSeverity.VeryLow));
    mSeverityViews.add(view);

    view = findViewById(ViewIds.severityMedium);
    view.setTag(new SeverityTag(view, IssueSeverity.Medium));
    mSeverityViews.add(view);

    view = findViewById(ViewIds.severityHigh);
    view.setTag(new SeverityTag(view, IssueSeverity.High));
    mSeverityViews.add(view);

    view = findViewById(ViewIds.severityCritical);
    view.setTag(new SeverityTag(view, IssueSeverity.Critical));
    mSeverityViews.add(view);

    view = findViewById(ViewIds.severityBlocker);
    view.setTag(new SeverityTag(view, IssueSeverity.Blocker));
    mSeverityViews.add(view);

    for(View control : mSeverityViews) {
      control.setOnClickListener(mLevelGroupClickListener);
    }
  }

  /**
   * Overwrites the form with the report's values. Labels are joined with ", ", which
   * updateReportWithData splits back apart: a and b become "a, b".
   */
  private void loadFieldsContents() {
    if (mReport == null) {
      return;
    }

    mSummaryView.setText(mReport.getSummary());
    mDescriptionView.setText(mReport.getDescription());

    final List<String> labels = mReport.getLabels();
    if (!labels.isEmpty()) {
      mLabelsView.setText(TextUtils.join(", ", labels));
    }

    synchronizeSeveritySelectorTo(mReport.getSeverity());
  }

  /**
   * The tag whose severity matches gets the active color, a fully opaque icon and checked = true;
   * every other tag is dimmed to alpha 51 of 255. If no tag matches, none is checked and
   * getCheckedSeverity uses its fallback.
   */
  private void synchronizeSeveritySelectorTo(IssueSeverity severity) {
    final int checkedColor = getLayoutBuilder().getStyleResolver().getBugReportingIssueCheckedColor();
    final int uncheckedColor = getLayoutBuilder().getStyleResolver().getBugReportingIssueUncheckedColor();

    for(View control : mSeverityViews) {
      final SeverityTag tag = (SeverityTag)control.getTag();
      if (tag.severity == severity){
        AppearanceUtils.applyTextColor(tag.label, "Report::SeverityLabelActiveColor", checkedColor);
        if (tag.icon != null) {
          tag.icon.setImageAlpha(255);
        }
        tag.checked = true;
      } else {
        AppearanceUtils.applyTextColor(tag.label, "Report::TextColor", uncheckedColor);
        if (tag.icon != null) {
          tag.icon.setImageAlpha(51);
        }
        tag.checked = false;
      }
    }
  }

  /**
   * Same drawing rule as drawPathAtOffset, with coordinates used as they are and no translation.
   */
  private static void drawPath(
    final @NonNull AnnotationUtils.AnnotationStroke drawingPath,
    final int imageWidth,
    final @NonNull Canvas canvas,
    final @NonNull Paint paint) {

    if (drawingPath.points.size() == 1) {
      final PointF point = drawingPath.pointAt(0, imageWidth);
      canvas.drawPoint(point.x, point.y, paint);
    } else {
      canvas.drawPath(drawingPath.toPath(imageWidth), paint);
    }
  }

  /**
   * The edit label and the thumbnail container both lead to onScreenshotAreaClicked.
   */
  private final View.OnClickListener mEditScreenshotClickListener = v -> onScreenshotAreaClicked();

  private final View.OnClickListener mScreenshotContainerClickListener = v -> onScreenshotAreaClicked();

  private final View.OnClickListener mRemoveScreenshotClickListener = v -> onRemoveScreenshot();

  /**
   * Matched in onActivityResult to recognise the editor's result.
   */
  private static final int EDIT_SCREENSHOT_REQUEST_CODE = 252;

  /**
   * Does nothing when no display was drawn into the preview. With exactly one display the editor
   * opens on it directly; with more, the picker overlay lets the user choose.
   */
  private void onScreenshotAreaClicked() {
    if (mDisplayIds.isEmpty()) {
      return;
    }

    mState.reportId = mReport.getId();

    if (mDisplayIds.size() == 1) {
      mState.selectedDisplayId = mDisplayIds.get(0);
      showScreenshotEditor();
    } else {
      showScreenshotPickerOverlay();
    }
  }

  /**
   * The editor receives mState, and its result comes back through onActivityResult with
   * EDIT_SCREENSHOT_REQUEST_CODE.
   */
  private void showScreenshotEditor() {
    EditScreenshotActivity.showWithResult(this, mState, EDIT_SCREENSHOT_REQUEST_CODE);
  }

  // region Multi-screenshot picker overlay

  private static final int OVERLAY_OOM_MAX_RETRIES = 2;

  /**
   * Copies mDisplayIds so that later changes to the field do not affect this loading pass. The
   * thumbnails are 120 dp.
   */
  private void showScreenshotPickerOverlay() {
    final Report report = mReport;
    if (report == null || mDisplayIds.isEmpty()) {
      return;
    }

    final int thumbSizePx = UIUtils.dipsToPixels(this, 120);
    final List<Integer> displayIds = new ArrayList<>(mDisplayIds);

    loadOverlayScreenshotsSequentially(report, displayIds, 0, thumbSizePx, new LinkedHashMap<>(), bitmaps -> {
      buildAndShowOverlay(bitmaps, thumbSizePx);
    });
  }

  /**
   * Results go into a LinkedHashMap, so the overlay items keep the order of mDisplayIds. Displays
   * that fail to load are left out. If the activity is finishing, the collected bitmaps are
   * recycled and the callback is never called.
   */
  private void loadOverlayScreenshotsSequentially(
    @NonNull Report report,
    @NonNull List<Integer> displayIds,
    int index,
    int targetSizePx,
    @NonNull LinkedHashMap<Integer, Bitmap> resultMap,
    @NonNull Callback1<LinkedHashMap<Integer, Bitmap>> callback) {

    if (index >= displayIds.size()) {
      runOnUiThread(() -> callback.run(resultMap));
      return;
    }

    if (isFinishing()) {
      recycleOverlayBitmaps(resultMap);
      return;
    }

    final int displayId = displayIds.get(index);

    loadSingleOverlayScreenshot(report, displayId, targetSizePx, 0, scaledBitmap -> {
      if (scaledBitmap != null && !GraphicsUtils.isEmptyBitmap(scaledBitmap)) {
        resultMap.put(displayId, scaledBitmap);
      }

      runOnUiThread(() -> loadOverlayScreenshotsSequentially(
        report, displayIds, index + 1, targetSizePx, resultMap, callback));
    });
  }

  /**
   * On OutOfMemoryError while scaling, it tries again at half the size, fetching the screenshot
   * again because the full bitmap was already recycled. With attempt limited to below 2, there are
   * at most 3 tries: 240, 120 and 60 px at density 2. The callback gets null when no thumbnail
   * could be made.
   */
  private void loadSingleOverlayScreenshot(
    @NonNull Report report,
    int displayId,
    int targetSizePx,
    int attempt,
    @NonNull Callback1<Bitmap> callback) {

    report.getScreenshot(displayId, fullBitmap -> {
      if (fullBitmap == null || fullBitmap.isRecycled() ||
          fullBitmap.getWidth() <= 0 || fullBitmap.getHeight() <= 0) {
        callback.run(null);
        return;
      }

      try {
        final Bitmap scaledBitmap = scaleDownPreservingAspectRatio(fullBitmap, targetSizePx);
        fullBitmap.recycle();

        try {
          // Strokes are drawn onto the scaled thumbnail at that thumbnail's own width, using the
          // unscaled base stroke width.
          final ArrayList<AnnotationUtils.AnnotationStroke> paths = mState.pathsByDisplayId.get(displayId);
          if (paths != null && !paths.isEmpty()) {
            final int strokeWidth = AnnotationUtils.getStrokeWidth(this);
            final Bitmap composited = renderPathsOnBitmap(scaledBitmap, paths, strokeWidth);
            scaledBitmap.recycle();
            callback.run(composited);
          } else {
            callback.run(scaledBitmap);
          }
        } catch (OutOfMemoryError ex) {
          scaledBitmap.recycle();
          JalvibexLogger.e(TAG, "OOM rendering annotations on overlay for display " + displayId + ", returning unannotated", ex);
          callback.run(null);
        }
      } catch (OutOfMemoryError ex) {
        fullBitmap.recycle();
        if (attempt < OVERLAY_OOM_MAX_RETRIES) {
          final int reducedSize = Math.max(1, targetSizePx / 2);
          JalvibexLogger.w(TAG, "OOM scaling overlay screenshot for display " + displayId + ", retrying at " + reducedSize + "px");
          loadSingleOverlayScreenshot(report, displayId, reducedSize, attempt + 1, callback);
        } else {
          JalvibexLogger.e(TAG, "OOM scaling overlay screenshot for display " + displayId +
            " after " + (attempt + 1) + " attempts, skipping", ex);
          callback.run(null);
        }
      }
    });
  }

  /**
   * Null and already recycled bitmaps are skipped. Clearing the map means a repeated call finds
   * nothing left to recycle.
   */
  private static void recycleOverlayBitmaps(@NonNull Map<Integer, Bitmap> bitmaps) {
    for (Bitmap bitmap : bitmaps.values()) {
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
    }

    bitmaps.clear();
  }

  /**
   * The overlay is added straight to the decor view, above the whole form. Tapping the dimmed
   * backdrop or the scroll view removes it and recycles every thumbnail.
   */
  private void buildAndShowOverlay(@NonNull LinkedHashMap<Integer, Bitmap> bitmaps, int thumbSizePx) {
    if (isFinishing() || bitmaps.isEmpty()) {
      recycleOverlayBitmaps(bitmaps);
      return;
    }

    final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

    final FrameLayout overlay = new FrameLayout(this);
    overlay.setId(View.generateViewId());
    overlay.setLayoutParams(new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    overlay.setBackgroundColor(0xCC000000);
    overlay.setOnClickListener(v -> {
      // Reacts only to clicks that land on the overlay itself.
      if (v == overlay) {
        decorView.removeView(overlay);
        recycleOverlayBitmaps(bitmaps);
      }
    });

    final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
    horizontalScrollView.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    horizontalScrollView.setFillViewport(true);

    final LinearLayout container = new LinearLayout(this);
    container.setOrientation(LinearLayout.HORIZONTAL);
    container.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

    final int containerPaddingPx = UIUtils.dipsToPixels(this, 16);
    container.setPadding(containerPaddingPx, containerPaddingPx, containerPaddingPx, containerPaddingPx);
    container.setGravity(Gravity.CENTER);
    container.setClipChildren(false);
    container.setClipToPadding(false);

    final int itemMarginPx = UIUtils.dipsToPixels(this, 12);
    final int itemCount = bitmaps.size();
    int position = 0;

    for (Map.Entry<Integer, Bitmap> entry : bitmaps.entrySet()) {
      final int displayId = entry.getKey();
      final Bitmap bitmap = entry.getValue();
      // The last item gets no end margin, so the row stays symmetric inside the container's
      // padding.
      final int endMargin = (position == itemCount - 1) ? 0 : itemMarginPx;

      final View item = createOverlayItem(
        displayId, bitmap, thumbSizePx, endMargin, 14, decorView, overlay, container, bitmaps);
      container.addView(item);
      ++position;
    }

    horizontalScrollView.addView(container);
    horizontalScrollView.setOnClickListener(v -> {
      decorView.removeView(overlay);
      recycleOverlayBitmaps(bitmaps);
    });

    final FrameLayout.LayoutParams xmlParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    xmlParams.gravity = Gravity.CENTER;
    overlay.addView(horizontalScrollView, xmlParams);

    decorView.addView(overlay);
  }

  /**
   * Each item is a thumbnail with a thin border and a delete button overhanging its top-end corner
   * by 4 dp, with a display label underneath. Tapping the image closes the overlay, recycles all
   * thumbnails, then opens the editor for this display.
   */
  @NonNull
  private View createOverlayItem(
    final int displayId,
    final @NonNull Bitmap bitmap,
    final int thumbSizePx,
    final int itemEndMarginPx,
    final int labelSizeDp,
    final @NonNull ViewGroup decorView,
    final @NonNull FrameLayout overlay,
    final @NonNull LinearLayout container,
    final @NonNull LinkedHashMap<Integer, Bitmap> bitmaps) {

    final LinearLayout item = new LinearLayout(this);
    item.setOrientation(LinearLayout.VERTICAL);
    item.setClipChildren(false);

    final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    itemParams.setMarginEnd(itemEndMarginPx);
    item.setLayoutParams(itemParams);

    final FrameLayout imageContainer = new FrameLayout(this);
    imageContainer.setClipChildren(false);
    imageContainer.setLayoutParams(new LinearLayout.LayoutParams(thumbSizePx, thumbSizePx));

    final ImageView imageView = new ImageView(this);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    imageView.setImageBitmap(bitmap);

    final View border = new View(this);
    border.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    final int borderWidthPx = UIUtils.dipsToPixels(this, 1);
    final GradientDrawable borderDrawable = new GradientDrawable();
    borderDrawable.setColor(Color.TRANSPARENT);
    borderDrawable.setStroke(borderWidthPx, 0x55FFFFFF);
    border.setBackground(borderDrawable);

    imageView.setOnClickListener(v -> {
      decorView.removeView(overlay);
      recycleOverlayBitmaps(bitmaps);
      mState.selectedDisplayId = displayId;
      showScreenshotEditor();
    });

    imageContainer.addView(imageView);
    imageContainer.addView(border);

    final int deleteButtonSize = UIUtils.dipsToPixels(this, 20);
    final int deleteButtonMargin = UIUtils.dipsToPixels(this, -4);
    final ImageView deleteButton = new ImageView(this);
    deleteButton.setImageDrawable(StrokeIconDrawable.create(this, 0xFFFF5858, (byte) 2));
    final FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(deleteButtonSize, deleteButtonSize);
    deleteParams.gravity = Gravity.END | Gravity.TOP;
    deleteParams.topMargin = deleteButtonMargin;
    deleteParams.setMarginEnd(deleteButtonMargin);
    deleteButton.setLayoutParams(deleteParams);
    deleteButton.setOnClickListener(v -> onOverlayDeleteScreenshot(
      displayId, item, decorView, overlay, container, bitmaps));
    imageContainer.addView(deleteButton);

    item.addView(imageContainer);

    final TextView label = new TextView(this);
    // The label is the display title string, formatted with this item's display id.
    label.setText(getString(R.string.jalvibex_display_title, displayId));
    label.setTextSize(labelSizeDp);
    label.setTextColor(Color.WHITE);
    label.setGravity(Gravity.CENTER);
    final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    labelParams.topMargin = UIUtils.dipsToPixels(this, 4);
    label.setLayoutParams(labelParams);

    item.addView(label);

    return item;
  }

  /**
   * On accept, the display's screenshot, strokes and thumbnail are all dropped. When one or no
   * thumbnail is left, the overlay closes and the preview is rebuilt; otherwise only this item is
   * removed. For example, 3 thumbnails minus one leaves 2 in the row, and the next delete closes
   * the overlay.
   */
  private void onOverlayDeleteScreenshot(
    final int displayId,
    final @NonNull View overlayItemView,
    final @NonNull ViewGroup decorView,
    final @NonNull FrameLayout overlay,
    final @NonNull LinearLayout container,
    final @NonNull LinkedHashMap<Integer, Bitmap> bitmaps) {

    final ConfirmationDialog dialog = new ConfirmationDialog(this);
    dialog.setResultCallback(buttonType -> {
      if (buttonType.isPositive()) {
        try {
          mReport.setScreenshot(displayId, null);
          mState.pathsByDisplayId.remove(displayId);

          final Bitmap removedBitmap = bitmaps.remove(displayId);
          if (removedBitmap != null && !removedBitmap.isRecycled()) {
            removedBitmap.recycle();
          }

          if (bitmaps.size() <= 1) {
            decorView.removeView(overlay);
            recycleOverlayBitmaps(bitmaps);
            loadScreenshot();
          } else {
            container.removeView(overlayItemView);

            final int childCount = container.getChildCount();
            if (childCount > 0) {
              final View lastChild = container.getChildAt(childCount - 1);
              final LinearLayout.LayoutParams lastParams = (LinearLayout.LayoutParams) lastChild.getLayoutParams();
              // The new last item loses its end margin, matching what buildAndShowOverlay gives
              // the last item.
              lastParams.setMarginEnd(0);
              lastChild.setLayoutParams(lastParams);
            }
          }
        } catch (Throwable ex) {
          JalvibexLogger.e(TAG, "onOverlayDeleteScreenshot() failed", ex);
        }
      }
    });

    dialog.setTitle(getString(R.string.jalvibex_delete_screenshot_title));
    dialog.setMessage(getString(R.string.jalvibex_delete_screenshot_description));
    dialog.setDeclineText(getString(R.string.jalvibex_delete_screenshot_decline));
    dialog.setAcceptText(getString(R.string.jalvibex_delete_screenshot_accept));
    dialog.show();

    mCurrentlyShownDialog = new WeakReference<>(dialog);
  }

  // endregion

  private void onRemoveScreenshot() {
    // Captured once, before the dialog opens: it picks the dialog's texts.
    final boolean isMultiDisplay = mDisplayIds.size() > 1;
    final ConfirmationDialog dialog = new ConfirmationDialog(this);
    // Accepting clears every previewed screenshot and all strokes, releases the preview and hides
    // the screenshot area. Failures are logged and not rethrown.
    dialog.setResultCallback(buttonType -> {
      if (buttonType.isPositive()) {
        try {
          removeAllScreenshotsFromReport();
          // removeAllScreenshotsFromReport has to run before this call, because
          // clearScreenshotResources empties mDisplayIds and that method iterates it.
          clearScreenshotResources();
          hideScreenshotView();
        } catch (Throwable ex) {
          JalvibexLogger.e(TAG, "onPositiveButtonClick() method failed", ex);
        }
      }
    });

    // The texts depend on isMultiDisplay, captured before the dialog opens: the "all screenshots"
    // texts for several displays, the single texts otherwise.
    if (isMultiDisplay) {
      dialog.setTitle(getString(R.string.jalvibex_delete_all_screenshots_title));
      dialog.setMessage(getString(R.string.jalvibex_delete_all_screenshots_description));
    } else {
      dialog.setTitle(getString(R.string.jalvibex_delete_screenshot_title));
      dialog.setMessage(getString(R.string.jalvibex_delete_screenshot_description));
    }
    dialog.setDeclineText(getString(R.string.jalvibex_delete_screenshot_decline));
    dialog.setAcceptText(getString(R.string.jalvibex_delete_screenshot_accept));
    dialog.show();

    mCurrentlyShownDialog = new WeakReference<>(dialog);
  }

  /**
   * Clears exactly the displays listed in mDisplayIds, that is, those drawn into the preview, and
   * then drops all stored strokes.
   */
  private void removeAllScreenshotsFromReport() {
    for (int i = 0; i < mDisplayIds.size(); ++i) {
      final int displayId = mDisplayIds.get(i);
      mReport.setScreenshot(displayId, null);
    }
    mState.pathsByDisplayId.clear();
  }

  /**
   * A tapped group becomes the only checked severity.
   */
  private final View.OnClickListener mLevelGroupClickListener = view -> synchronizeSeveritySelectorTo(((SeverityTag)view.getTag()).severity);

  private final View.OnClickListener negativeButtonClickListener = v -> showRemoveBugDialog();

  private final View.OnClickListener positiveButtonClickListener = v -> submitReportAndClose();

  /**
   * The form is copied into the report first, so the upload carries the current field values. Only
   * displays with at least one stroke are burned. Without any, the report is uploaded at once.
   */
  private void submitReportAndClose() {
    if (!areInputsValid) {
      return;
    }

    updateReportWithData();

    final List<Integer> displaysWithAnnotations = new ArrayList<>();
    for (Integer displayId : mState.pathsByDisplayId.keySet()) {
      final ArrayList<AnnotationUtils.AnnotationStroke> paths = mState.pathsByDisplayId.get(displayId);
      if (paths != null && !paths.isEmpty()) {
        displaysWithAnnotations.add(displayId);
      }
    }

    if (displaysWithAnnotations.isEmpty()) {
      finalizeAndSubmitReport();
    } else {
      final int strokeWidth = AnnotationUtils.getStrokeWidth(this);
      burnAnnotationsSequentially(displaysWithAnnotations, 0, strokeWidth);
    }
  }

  /**
   * Works through one display at a time: fetch the full screenshot, render the strokes on the aux
   * thread, store the result with setScreenshotAsync, and continue on the UI thread once that
   * completes. If the activity starts finishing, the chain stops and the report is not uploaded. A
   * screenshot that fails to load or render is skipped.
   */
  private void burnAnnotationsSequentially(
    @NonNull List<Integer> displayIds,
    int index,
    int strokeWidth) {

    if (index >= displayIds.size()) {
      finalizeAndSubmitReport();
      return;
    }

    if (isFinishing()) {
      return;
    }

    final int displayId = displayIds.get(index);
    final ArrayList<AnnotationUtils.AnnotationStroke> paths = mState.pathsByDisplayId.get(displayId);

    // Strokes could have been removed since the list was built, so such a display is skipped.
    if (paths == null || paths.isEmpty()) {
      burnAnnotationsSequentially(displayIds, index + 1, strokeWidth);
      return;
    }

    mReport.getScreenshot(displayId, fullBitmap -> {
      if (isFinishing()) {
        if (fullBitmap != null && !fullBitmap.isRecycled()) {
          fullBitmap.recycle();
        }
        return;
      }

      if (fullBitmap == null || fullBitmap.isRecycled() ||
          fullBitmap.getWidth() <= 0 || fullBitmap.getHeight() <= 0) {
        runOnUiThread(() -> burnAnnotationsSequentially(displayIds, index + 1, strokeWidth));
        return;
      }

      // Full-resolution rendering happens off the UI thread. The fetched bitmap is recycled once
      // the annotated copy exists.
      JalvibexHandlerWrapper.runOnAuxThread(() -> {
        Bitmap annotated = renderPathsOnBitmap(fullBitmap, paths, strokeWidth);
        fullBitmap.recycle();

        if (annotated != null) {
          mReport.setScreenshotAsync(displayId, annotated, () ->
            runOnUiThread(() -> burnAnnotationsSequentially(displayIds, index + 1, strokeWidth)));
        } else {
          runOnUiThread(() -> burnAnnotationsSequentially(displayIds, index + 1, strokeWidth));
        }
      });
    });
  }

  /**
   * Draws onto a mutable copy, so the source is never changed and remains the caller's to recycle.
   * Returns null when the copy cannot be made. The stroke width comes from the stroke at index 0,
   * scaled to the copy's width.
   */
  @Nullable
  private static Bitmap renderPathsOnBitmap(
    @NonNull Bitmap source,
    @NonNull List<AnnotationUtils.AnnotationStroke> paths,
    int strokeWidth) {

    final Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
    final Bitmap result = source.copy(config, true);
    if (result == null) {
      return null;
    }

    final Canvas canvas = new Canvas(result);
    final Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);

    final int targetWidth = result.getWidth();
    for (int i = 0; i < paths.size(); ++i) {
      final AnnotationUtils.AnnotationStroke drawingPath = paths.get(i);
      if (drawingPath == null) {
        continue;
      }

      if (i == 0) {
        paint.setStrokeWidth(strokeWidth * drawingPath.scaleWidth(targetWidth));
      }

      paint.setColor(drawingPath.color);
      drawPathAtOffset(drawingPath, targetWidth, 0, 0, canvas, paint);
    }

    return result;
  }

  /**
   * The report goes to the coordinator before the activity finishes. A non-empty email field is
   * also set as the environment's email.
   */
  private void finalizeAndSubmitReport() {
    JalvibexIssueReportingCoordinator.getInstance().processAndUploadReport(mReport, null);
    final String identifier = UIUtils.getText(mUserIdentifierView);
    if (!StringUtils.isNullOrEmpty(identifier)) {
      JalvibexInternal.setEmail(identifier);
    }

    clearAndFinish();
  }

  /**
   * sIsShown is read before super.onCreate, so an instance started while another one is visible
   * finishes at once. Setup runs in this order: layout, action bar, views, appearance, then state.
   * The layout includes its own bar only when the window has no action bar.
   */
  @Override
  @SuppressWarnings({"unused", "RedundantSuppression"})
  protected void onCreate(Bundle savedInstanceState) {
    final Intent intent = getIntent();
    final boolean isShown = sIsShown;

    super.onCreate(savedInstanceState);

    if (isShown) {
      clearAndFinish();
      return;
    }

    if (intent == null) {
      JalvibexLogger.w(TAG, "Invalid activity initialization. Missing intent");
      clearAndFinish();
      return;
    }

    final String reportId = intent.getStringExtra(EXTRA_REPORT_ID);
    if (StringUtils.isNullOrEmpty(reportId)) {
      JalvibexLogger.w(TAG, "Invalid activity initialization. Missing reportId");
      clearAndFinish();
      return;
    }

    LayoutBuilder.applyProgrammaticTheme(this);

    setContentView(getLayoutBuilder().createSendBundleActivityLayout(getActionBar() == null));

    UIUtils.revertEdgeToEdgeForContainerView(findViewById(ViewIds.contentContainer));

    initializeActionBar();
    initializeViews();
    applyAppearance();

    loadState(savedInstanceState);

    // The fields may still stay empty here, because loadFieldsContents returns while mReport is
    // null, for example while the coordinator is still loading it.
    if (!isChangingConfigurations()) {
      loadFieldsContents();
    }

    applySettingsForSmallScreen();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    sIsShown = true;

    // Reload the report on every start; the rest of the state is restored once the report is available.
    loadState(null);
  }

  /**
   * The dialog is dismissed before super.onStop. Both static flags are reset, so a new report can
   * be shown once this one is out of view.
   */
  @Override
  protected void onStop() {
    dismissAnyShownDialog();
    super.onStop();

    sIsShown = false;
    sPending.set(false);
  }

  @Override
  protected void onDestroy() {
    clearEventListeners();
    dismissAnyShownDialog();
    super.onDestroy();
  }

  /**
   * The report is stored under STATE_REPORT next to mState, and loadReport prefers that copy when
   * the activity is recreated.
   */
  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    mState.saveState(outState);
    outState.putParcelable(STATE_REPORT, mReport);
  }

  /**
   * Back never leaves directly; it always goes through the discard confirmation.
   */
  @Override
  public void onBackPressed() {
    showRemoveBugDialog();
  }

  /**
   * Only RESULT_OK with data is used. mState is restored from the editor's result first, then the
   * active display's strokes are merged over it, and the preview is rebuilt with the merged
   * strokes.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == EDIT_SCREENSHOT_REQUEST_CODE) {
      if (resultCode == RESULT_OK && data != null) {
        ensureResultBundleClassLoader(data);
        if (!mState.restoreState(this, data)) {
          JalvibexLogger.w(TAG, "Failed to load state data.");
        }

        mergePathsFromResultExtras(data);
        loadScreenshot();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Per-group view tag: the severity it stands for, plus its label and icon children.
   * synchronizeSeveritySelectorTo keeps at most one checked flag set.
   */
  private final static class SeverityTag {
    IssueSeverity severity;
    TextView label;
    ImageView icon;
    boolean checked;

    public SeverityTag(final View group, final IssueSeverity issueSeverity) {
      this.severity = issueSeverity;
      this.label = group.findViewById(ViewIds.severityLabel);
      this.icon = (ImageView)group.findViewById(ViewIds.severityIcon);
    }
  }
}
