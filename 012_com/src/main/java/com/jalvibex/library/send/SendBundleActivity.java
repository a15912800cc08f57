/*
 * Runs a bug-report form for one SendBundleInfo. onCreate takes the bundle from the intent, or
 * builds one from d_2.s().x(), and asks JalvibexInternalAdapter whether the screen may open. It
 * then themes the screen, wires the views, loads the stored screenshot and fills the fields from
 * the bundle. Text watchers rerun validateInputs, which shows or hides the send button. Annotation
 * paths come back from EditScreenshotActivity, are kept in mPaths across recreation and are
 * redrawn onto a mutable copy of the screenshot. Sending copies the bundle, merges in the field
 * values and hands it to the adapter; discarding hands over false and null; both paths then free
 * the bitmaps and finish.
 */
package com.jalvibex.library.send;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import b.c_2;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.R;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.d_2;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.view.DrawingView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import v.g_2;

/**
 * Report form for a single bundle. It shows summary, description, email, labels, severity and an
 * optional annotated screenshot, and reports the outcome through JalvibexInternalAdapter exactly
 * once before finishing.
 */
public class SendBundleActivity extends Activity {
    /**
     * Request code matched in onActivityResult to pick out results from EditScreenshotActivity.
     */
    private static final int EDIT_SCREENSHOT_REQUEST_CODE = 252;
    /**
     * Extra keys written by getIntent and read back by getSendBundleInfoExtra and getSourceExtra.
     */
    private static final String EXTRA_SEND_BUNDLE_INFO = "jalvibex:sendBundleInfo";
    private static final String EXTRA_REPORT_SOURCE = "jalvibex:reportSource";
    /**
     * Bundle key under which onSaveInstanceState stores mPaths and onCreate restores them.
     */
    private final static String STATE_COLORED_PATHS = "jalvibex:coloredPaths";

    private static final String sLogTag = "SendBundleActivity";
    private static final boolean sIsVerbose = false;

    protected TextView mPositiveButton;
    protected View mNegativeButton;
    private View mIssueTypesPanel;
    private TextView mSummaryView;
    private TextView mDescriptionView;
    private TextView mEmailView;
    private TextView mLabelsView;
    private TextView mVersionView;

    private View mScreenshotContainer;
    private View mRemoveScreenshotView;
    private ImageView mScreenshotView;

    private TextView mEditScreenshotView;

    /**
     * Starts true, is overwritten by each validateInputs pass, and is checked again by the send
     * click listener before anything is sent.
     */
    private boolean areInputsValid = true;

    /**
     * Unmodified screenshot loaded for the bundle UUID; each redraw starts from it, so strokes
     * removed in the editor leave no trace.
     */
    private Bitmap mInitialBitmap;
    /**
     * Mutable ARGB_8888 copy of mInitialBitmap that mCanvas draws into and mScreenshotView shows;
     * null means no screenshot will be sent.
     */
    private Bitmap mAnnotatedBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
    /**
     * Current annotation paths, replaced whole after each edit and saved across recreation;
     * getScreenshotAttrs passes it to v.b_2.b and uses the negated result as the annotated flag.
     */
    private final ArrayList<z.a_2> mPaths = new ArrayList<>();

    private SendBundleInfo mSendBundleInfo;

    /**
     * The five severity group views, from VeryLow up to Blocker; each carries a SeverityViewTag
     * whose checked flag records the selection.
     */
    private List<View> mSeverityViews;
    /**
     * Set in onCreate from the night-mode flags and passed to every b.a_2 constructed here.
     */
    private boolean mIsDarkModeEnabled;

    /**
     * Each extra is added only when non-null, so the reading side sees a missing key and falls
     * back to its default.
     */
    public static Intent getIntent(Context context, SendBundleInfo sendBundleInfo, CreateIssueRequest.Source source) {
        Intent intent = new Intent(context, SendBundleActivity.class);

        if (sendBundleInfo != null) {
            intent.putExtra(EXTRA_SEND_BUNDLE_INFO, sendBundleInfo);
        }

        if (source != null) {
            intent.putExtra(EXTRA_REPORT_SOURCE, source);
        }

        return intent;
    }

    /**
     * Recycles both bitmaps and nulls them, along with the bundle; after this getScreenshotAttrs
     * returns null and the send listener skips storing a bitmap.
     */
    private void clearResources() {
        if (mInitialBitmap != null) {
            mInitialBitmap.recycle();
            mInitialBitmap = null;
        }

        if (mAnnotatedBitmap != null) {
            mAnnotatedBitmap.recycle();
            mAnnotatedBitmap = null;
        }

        if (mSendBundleInfo != null) {
            mSendBundleInfo = null;
        }
    }

    /**
     * Shared by every exit path: send, discard and the update-wait cancel all release the bitmaps
     * before finishing.
     */
    private void clearAndFinish() {
        clearResources();
        finish();
    }

    /**
     * Only non-empty appearance placeholders replace the hints; null or empty ones leave the hints
     * from the layout in place.
     */
    private void applyPlaceholdersContent() {
        JalvibexAppearance appearance = d_2.s().h();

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
     * Each appearance color is nullable, and null leaves the layout or theme value untouched. The
     * two action bar buttons always get a new state-list background, with fallbacks to the default
     * drawables.
     */
    private void applyStyle() {
        JalvibexAppearance appearance = d_2.s().h();

        if (appearance.ReportBackgroundColor != null) {
            final View scrollView = findViewById(R.id.scrollView);

            scrollView.setBackgroundColor(appearance.ReportBackgroundColor);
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

        setViewClickedBackgroundColor(mPositiveButton, this, appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked, appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);
        setViewClickedBackgroundColor(mNegativeButton, this, appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked, appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);

        if (appearance.ReportActionBarTextColor != null) {
            mPositiveButton.setTextColor(appearance.ReportActionBarTextColor);
        }
    }

    /**
     * For each state, a non-null color becomes a flat rectangle of that color; a null color falls
     * back to the given drawable resource. The pressed state is added first because
     * StateListDrawable uses the first matching entry; a pressed view is also enabled, so with the
     * order reversed the clicked look would never appear.
     */
    public static void setViewClickedBackgroundColor(View view, Context context, Integer backgroundClickedColor, int backgroundClickedDefaultDrawableResId, Integer backgroundColor, int backgroundDefaultDrawableResId) {
        Drawable clickedDrawable;

        if (backgroundClickedColor == null) {
            clickedDrawable = context.getDrawable(backgroundClickedDefaultDrawableResId);
        } else {
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
            shapeDrawable.getPaint().setColor(backgroundClickedColor);

            clickedDrawable = shapeDrawable;
        }

        Drawable normalDrawable;

        if (backgroundColor == null) {
            normalDrawable = context.getDrawable(backgroundDefaultDrawableResId);
        } else {
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
            shapeDrawable.getPaint().setColor(backgroundColor);

            normalDrawable = shapeDrawable;
        }

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, clickedDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, normalDrawable);

        view.setBackground(stateListDrawable);
    }

    /**
     * Turns the decor view width from pixels into the scale given by DeviceInfoProvider.D().Q().
     * Example: a 1000-pixel width with a factor of 3.0 gives about 333, which is under 360, so the
     * edit-screenshot label shrinks to 13.5. The zero checks skip passes made before layout. The
     * listener stays attached and only ever shrinks the text.
     */
    private void applySettingsForSmallScreen() {
        final float screenDip = DeviceInfoProvider.D().Q();
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right == 0 || bottom == 0 || view.getWidth() == 0) {
                    return;
                }

                float width = view.getWidth() / screenDip;

                if (width < 360) {
                    mEditScreenshotView.setTextSize(13.5f);
                }
            }
        });
    }

    /**
     * Installs the custom action bar layout that holds the positive and negative buttons;
     * initializeViews looks those up, so this must run first. With no appearance color, the
     * background comes from the theme attribute.
     */
    private void initializeActionBar() {
        JalvibexAppearance appearance = d_2.s().h();

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.jalvibex_edit_screenshot_action_bar);

        Drawable actionBarBackground;

        if (appearance.ReportActionBarColor == null) {
            TypedValue typedValue = new TypedValue();

            getTheme().resolveAttribute(R.attr.jalvibexActionBarBackgroundColor, typedValue, true);

            int color = typedValue.data;

            actionBarBackground = new ColorDrawable(color);
        } else {
            actionBarBackground = new ColorDrawable(appearance.ReportActionBarColor);
        }

        actionBar.setBackgroundDrawable(actionBarBackground);
    }

    /**
     * Confirmation for discarding the whole report. Callback a() reports a negative result with no
     * bundle and finishes; b() leaves the form open. Used by the negative button and by back.
     */
    private void showRemoveBugDialog() {
        b.a_2 builder = new b.a_2(this, mIsDarkModeEnabled);

        builder.d(getString(R.string.jalvibex_delete_bug_title));
        builder.a(getString(R.string.jalvibex_delete_bug_description));
        builder.b(getString(R.string.jalvibex_delete_bug_decline));
        builder.c(getString(R.string.jalvibex_delete_bug_accept));

        builder.a(new c_2() {
            @Override
            public void a() {
                JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
                clearAndFinish();
            }

            @Override
            public void b() {
                // do nothing
            }
        });

        builder.show();
    }

    private SendBundleInfo getSendBundleInfo() {
        // Copy constructor, so unedited fields of the original bundle carry over; it must run
        // while mSendBundleInfo is still set, before clearAndFinish nulls it.
        SendBundleInfo sendBundleInfo = new SendBundleInfo(mSendBundleInfo);

        sendBundleInfo.Summary = ViewUtils.getText(mSummaryView);
        sendBundleInfo.Description = ViewUtils.getText(mDescriptionView);

        String delimitedLabels = ViewUtils.getText(mLabelsView, "");

        // An empty labels field leaves the copied Labels unchanged rather than clearing them.
        if (!delimitedLabels.equals("")) {
            // Splits on commas and trims the spaces around them: "ui , crash,login" gives ["ui",
            // "crash", "login"]. This matches the ", " join used in updateViews.
            String commaSeparatorWithZeroOrMoreWhitespaceCharacters = "\\s*,\\s*";
            sendBundleInfo.Labels = new ArrayList<String>(Arrays.asList(delimitedLabels.split(commaSeparatorWithZeroOrMoreWhitespaceCharacters)));
        }

        String currentEmail = ViewUtils.getText(mEmailView);

        // The email is passed to d_2.s().g only when it differs from d_2.s().o(), the same value
        // updateViews uses to prefill the field.
        if (!ObjectUtils.equals(currentEmail, d_2.s().o())) {
            d_2.s().g(currentEmail);
        }

        sendBundleInfo.Email = currentEmail;
        sendBundleInfo.Severity = getCheckedSeverity();
        sendBundleInfo.ScreenshotAttrs_2 = getScreenshotAttrs();
        sendBundleInfo.IssueSource = getSourceExtra(getIntent());

        return sendBundleInfo;
    }

    /**
     * Returns null when the screenshot failed to load or was removed, so the bundle goes out with
     * no screenshot.
     */
    private ScreenshotAttrs getScreenshotAttrs() {
        if (mAnnotatedBitmap == null) {
            return null;
        }

        boolean isAnnotated = !v.b_2.b(mPaths);

        return new ScreenshotAttrs(mAnnotatedBitmap, isAnnotated);
    }

    private final View.OnClickListener mEditScreenshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the editor the current paths, a stroke limit from d_2.s().z().A() and the
            // bundle UUID; its result is handled in onActivityResult.
            int maxStrokes = d_2.s().z().A();

            Intent intent = EditScreenshotActivity.getIntent(SendBundleActivity.this, mPaths, maxStrokes, mSendBundleInfo.getUUID());
            startActivityForResult(intent, EDIT_SCREENSHOT_REQUEST_CODE);
        }
    };

    /**
     * Asks for confirmation before dropping the screenshot; the answer goes to
     * mRemoveScreenshotDialogClickListener.
     */
    private final View.OnClickListener mRemoveScreenshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            b.a_2 alert = new b.a_2(SendBundleActivity.this, mIsDarkModeEnabled);

            alert.a(mRemoveScreenshotDialogClickListener);
            alert.d(getString(R.string.jalvibex_delete_screenshot_title));
            alert.a(getString(R.string.jalvibex_delete_screenshot_description));
            alert.b(getString(R.string.jalvibex_delete_screenshot_decline));
            alert.c(getString(R.string.jalvibex_delete_screenshot_accept));

            alert.show();
        }
    };

    private final c_2 mRemoveScreenshotDialogClickListener = new c_2() {
        @Override
        public void a() {
            // Any exception is logged and the form stays open with its current state.
            try {
                d_2.s().z().b(false);
                // mSendBundleInfo is kept across the cleanup, so the send still has it.
                // mAnnotatedBitmap becomes null too, so the send skips the screenshot.
                SendBundleInfo sendBundleInfo = mSendBundleInfo;
                clearResources();
                mSendBundleInfo = sendBundleInfo;
                hideScreenshotView();
            } catch (Exception e) {
                g_2.a(sLogTag, "onPositiveButtonClick() method failed", e);
            }
        }

        @Override
        public void b() {
            // do nothing
        }
    };

    /**
     * Each check runs only when its setting is on and tests only for a non-zero length, so
     * whitespace counts as filled. Errors are set or cleared on every pass. Example: summary
     * required and empty, description required and filled gives false, so the send button is
     * hidden.
     */
    private void validateInputs() {
        boolean isValid = true;

        com.jalvibex.library.g_2 settings = d_2.s().r();

        if (settings.u()) {
            boolean isSummaryValid = mSummaryView.getText().length() > 0;
            isValid = isValid && isSummaryValid;

            if (!isSummaryValid) {
                mSummaryView.setError(getString(R.string.jalvibex_report_summary_is_required));
            } else {
                mSummaryView.setError(null);
            }
        }

        if (settings.q()) {
            boolean isDescriptionValid = mDescriptionView.getText().length() > 0;
            isValid = isValid && isDescriptionValid;

            if (!isDescriptionValid) {
                mDescriptionView.setError(getString(R.string.jalvibex_report_description_is_required));
            } else {
                mDescriptionView.setError(null);
            }
        }

        if (settings.r()) {
            boolean isEmailValid = mEmailView.getText().length() > 0;
            isValid = isValid && isEmailValid;

            if (!isEmailValid) {
                mEmailView.setError(getString(R.string.jalvibex_report_email_is_required));
            } else {
                mEmailView.setError(null);
            }
        }

        // Labels are checked only when the labels field is shown (s) and t is also on, which
        // matches how initializeViews attaches the watcher.
        if (settings.s() && settings.t()) {
            boolean isLabelsValid = mLabelsView.getText().length() > 0;
            isValid = isValid && isLabelsValid;

            if (!isLabelsValid) {
                mLabelsView.setError(getString(R.string.jalvibex_report_labels_is_required));
            } else {
                mLabelsView.setError(null);
            }
        }

        areInputsValid = isValid;

        updateElementsAfterValidation();
    }

    /**
     * INVISIBLE instead of GONE keeps the button's space in the action bar, so the layout does not
     * shift as validity changes.
     */
    private void updateElementsAfterValidation() {
        mPositiveButton.setEnabled(areInputsValid);
        mPositiveButton.setVisibility(areInputsValid ? View.VISIBLE : View.INVISIBLE);
    }

    private final View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRemoveBugDialog();
        }
    };

    private final View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Re-checks the gate, because validity can change after the button was shown.
            if (!areInputsValid) {
                return;
            }

            SendBundleInfo sendBundleInfo = getSendBundleInfo();

            // The annotated bitmap is passed to d_2.s().A() under the bundle UUID before the
            // result is reported and before clearAndFinish recycles it.
            if (mAnnotatedBitmap != null) {
                d_2.s().A().a(mAnnotatedBitmap, sendBundleInfo.getUUID());
            }

            JalvibexInternalAdapter.onSendBundleActivityResult(true, sendBundleInfo);

            clearAndFinish();
        }
    };

    /**
     * Any edit in a watched field reruns validation of all fields, not only this one.
     */
    private void attachTextExistenceValidator(TextView tv){
        tv.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                validateInputs();
            }
        });
    }

    private void initializeViews() {
        com.jalvibex.library.g_2 settings = d_2.s().r();

        mSummaryView = (TextView) findViewById(R.id.summary);
        mDescriptionView = (TextView) findViewById(R.id.description);
        mEmailView = (TextView) findViewById(R.id.email);
        mLabelsView = (TextView) findViewById(R.id.labels);

        // Watchers go only on fields the settings mark as required; the labels field is also
        // hidden entirely when s is off.
        if (settings.u()) {
            attachTextExistenceValidator(mSummaryView);
        }

        if (settings.q()) {
            attachTextExistenceValidator(mDescriptionView);
        }

        if (settings.r()) {
            attachTextExistenceValidator(mEmailView);
        }

        mLabelsView.setVisibility(settings.s() ? View.VISIBLE : View.GONE);

        if (settings.s() && settings.t()) {
            attachTextExistenceValidator(mLabelsView);
        }

        // Both buttons live in the action bar custom view, so initializeActionBar must have run.
        mPositiveButton = (TextView) this.getActionBar().getCustomView().findViewById(R.id.positiveButton);

        mPositiveButton.setText(R.string.jalvibex_send);
        mPositiveButton.setOnClickListener(positiveButtonClickListener);

        mNegativeButton = this.getActionBar().getCustomView().findViewById(R.id.negativeButton);

        mNegativeButton.setOnClickListener(negativeButtonClickListener);

        mVersionView = (TextView) findViewById(R.id.version);
        mVersionView.setText(StringUtils.formatWithDefaultLocale("v{0}", getString(R.string.jalvibex_version)));

        initializeSeverityViews();

        mEditScreenshotView = (TextView) findViewById(R.id.editScreenshot);
        mEditScreenshotView.setOnClickListener(mEditScreenshotClickListener);

        mRemoveScreenshotView = findViewById(R.id.removeScreenshot);
        mRemoveScreenshotView.setOnClickListener(mRemoveScreenshotClickListener);

        mScreenshotContainer = findViewById(R.id.screenshotContainer);
        mScreenshotView = (ImageView) findViewById(R.id.screenshot);

        mIssueTypesPanel = findViewById(R.id.issueTypesPanel);

        // The severity panel is hidden when x is off; getCheckedSeverity still reads the tags,
        // which updateViews sets anyway.
        if (!d_2.s().r().x()) {
            mIssueTypesPanel.setVisibility(View.GONE);
        }

        // Sets the first validity state while the fields are still empty; the setText calls in
        // updateViews later fire the watchers and validate again.
        validateInputs();
    }

    private void loadScreenshot() {
        String sendBundleId = mSendBundleInfo.getUUID();
        // Fetched by the bundle UUID; a null, recycled or zero-sized bitmap counts as a failure.
        mInitialBitmap  = d_2.s().c(sendBundleId);

        boolean screenShotLoadFailed = mInitialBitmap == null || mInitialBitmap.isRecycled() || mInitialBitmap.getWidth() <= 0 || mInitialBitmap.getHeight() <= 0;

        if (screenShotLoadFailed) {
            hideScreenshotView();

            // With no screenshot, the description gets more minimum lines: 2 when k0() is true,
            // otherwise 3.
            boolean isSmallTablet = DeviceInfoProvider.D().k0();
            int minLines = isSmallTablet ? 2 : 3;
            mDescriptionView.setMinLines(minLines);
        } else {
            // Only on success are mAnnotatedBitmap, mCanvas and mPaint created, and
            // updateCanvasByPaths draws with them.
            mAnnotatedBitmap = mInitialBitmap.copy(Bitmap.Config.ARGB_8888, true);

            mCanvas = new Canvas(mAnnotatedBitmap);
            mScreenshotView.setImageBitmap(mAnnotatedBitmap);

            mPaint = DrawingView.a(this);
        }

        // Logs the zero-size case on its own, apart from the null and recycled cases.
        if (mInitialBitmap != null && (mInitialBitmap.getWidth() == 0 || mInitialBitmap.getHeight() == 0)) {
            g_2.c(sLogTag, StringUtils.formatWithDefaultLocale("loadScreenshot(): mInitialBitmap has size ({0};{1})", mInitialBitmap.getWidth(), mInitialBitmap.getHeight()));
        }
    }

    /**
     * Hides the screenshot area and the remove control, then sets the description's right padding
     * to jalvibex_padding_normal, keeping its other paddings.
     */
    private void hideScreenshotView() {
        mScreenshotContainer.setVisibility(View.GONE);
        mRemoveScreenshotView.setVisibility(View.GONE);

        Resources resources = getResources();
        int paddingRight = Math.round(resources.getDimension(R.dimen.jalvibex_padding_normal));

        mDescriptionView.setPadding(
                mDescriptionView.getPaddingLeft(),
                mDescriptionView.getPaddingTop(),
                paddingRight,
                mDescriptionView.getPaddingBottom()
        );
    }

    private void updateCanvasByPaths(List<z.a_2> paths) {
        // Returns when no screenshot was loaded, since there is nothing to draw on.
        if (mInitialBitmap == null) {
            return;
        }

        w.d_2 xfermodeBlock = new w.d_2(mPaint);

        // Redraws the clean screenshot over the annotated copy first, so the new path list fully
        // replaces the old strokes.
        mCanvas.drawBitmap(mInitialBitmap, 0, 0, mPaint);

        int scaleMultiplier = DrawingView.b(this);
        for (int i = 0; i < paths.size(); i++) {
            z.a_2 coloredPath = paths.get(i);

            // Stroke width comes only from the first path, scaled to the bitmap width and
            // multiplied by DrawingView.b(this); later paths reuse it and change only the color.
            if (i == 0) {
                float strokeWidth = coloredPath.a.a(mInitialBitmap.getWidth());

                mPaint.setStrokeWidth(strokeWidth * scaleMultiplier);
            }

            mPaint.setColor(coloredPath.b);

            ViewUtils.drawPath(coloredPath.a, mInitialBitmap.getWidth(), mCanvas, mPaint);
        }

        xfermodeBlock.a();

        // The image view already holds mAnnotatedBitmap, so invalidating it shows the redrawn
        // pixels.
        mScreenshotView.invalidate();
    }

    /**
     * Returns null when the intent or the extra is missing; onCreate then builds a bundle from
     * d_2.s().x().
     */
    private SendBundleInfo getSendBundleInfoExtra(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_SEND_BUNDLE_INFO)) {
            return null;
        }

        return (SendBundleInfo) intent.getSerializableExtra(EXTRA_SEND_BUNDLE_INFO);
    }

    /**
     * Returns null when absent, so IssueSource is then null.
     */
    private CreateIssueRequest.Source getSourceExtra(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_REPORT_SOURCE)) {
            return null;
        }

        return (CreateIssueRequest.Source) intent.getSerializableExtra(EXTRA_REPORT_SOURCE);
    }

    /**
     * Returns the first tag marked checked. If none is checked, it logs and falls back to
     * d_2.s().r().c(), the same default updateViews starts from.
     */
    private IssueSeverity getCheckedSeverity() {
        for (View severityView : mSeverityViews) {
            SeverityViewTag tag = (SeverityViewTag)severityView.getTag();

            if (tag.checked) {
                return tag.severity;
            }
        }

        g_2.c(sLogTag, "Didn't find selected severity in getCheckedSeverity() method.");

        return d_2.s().r().c();
    }

    /**
     * Each group's tag ties it to its severity and to its label and icon; one shared listener
     * handles all five.
     */
    private void initializeSeverityViews() {
        mSeverityViews = new ArrayList<>();

        View lowSeverityView = findViewById(R.id.lowLevelGroup);
        SeverityViewTag lowSeverityViewTag = new SeverityViewTag(lowSeverityView, IssueSeverity.VeryLow);
        lowSeverityView.setTag(lowSeverityViewTag);
        mSeverityViews.add(lowSeverityView);

        View mediumSeverityView = findViewById(R.id.middleLevelGroup);
        SeverityViewTag mediumSeverityViewTag = new SeverityViewTag(mediumSeverityView, IssueSeverity.Medium);
        mediumSeverityView.setTag(mediumSeverityViewTag);
        mSeverityViews.add(mediumSeverityView);

        View highSeverityView = findViewById(R.id.highLevelGroup);
        SeverityViewTag highSeverityViewTag = new SeverityViewTag(highSeverityView, IssueSeverity.High);
        highSeverityView.setTag(highSeverityViewTag);
        mSeverityViews.add(highSeverityView);

        View criticalSeverityView = findViewById(R.id.criticalLevelGroup);
        SeverityViewTag criticalSeverityViewTag = new SeverityViewTag(criticalSeverityView, IssueSeverity.Critical);
        criticalSeverityView.setTag(criticalSeverityViewTag);
        mSeverityViews.add(criticalSeverityView);

        View blockerSeverityView = findViewById(R.id.blockerLevelGroup);
        SeverityViewTag blockerSeverityViewTag = new SeverityViewTag(blockerSeverityView, IssueSeverity.Blocker);
        blockerSeverityView.setTag(blockerSeverityViewTag);
        mSeverityViews.add(blockerSeverityView);

        for (View severityView : mSeverityViews) {
            severityView.setOnClickListener(mLevelGroupClickListener);
        }
    }

    /**
     * Method reference to onClick below, which reads the clicked view's tag and selects its
     * severity.
     */
    private final View.OnClickListener mLevelGroupClickListener = this::onClick;

    private void onClick(View clickView) {
        SeverityViewTag severityViewTag = (SeverityViewTag)clickView.getTag();

        updateSeverityViews(severityViewTag.severity);
    }

    private void updateViews() {
        // Starts from the settings default and is overridden by the bundle's own severity when it
        // has one.
        IssueSeverity severityToBeChecked = d_2.s().r().c();

        // The email is prefilled from d_2.s().o() whether or not a bundle exists.
        mEmailView.setText(d_2.s().o());

        if (mSendBundleInfo == null) {
            updateSeverityViews(severityToBeChecked);

            return;
        }

        mSummaryView.setText(mSendBundleInfo.Summary);
        mDescriptionView.setText(mSendBundleInfo.Description);

        if (mSendBundleInfo.Labels != null) {
            // Joined with ", " so that the split in getSendBundleInfo gives back the same list.
            mLabelsView.setText(TextUtils.join(", ", mSendBundleInfo.Labels));
        }

        if (mSendBundleInfo.Severity != null) {
            severityToBeChecked = mSendBundleInfo.Severity;
        }

        updateSeverityViews(severityToBeChecked);
    }

    /**
     * The selected severity gets the active color (the appearance value, else the theme attribute)
     * and full icon alpha 255; the others get the text color and alpha 51. If the severity matches
     * no group, every tag ends unchecked and getCheckedSeverity falls back to its default.
     */
    private void updateSeverityViews(IssueSeverity severity) {
        JalvibexAppearance appearance = d_2.s().h();

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.jalvibexSendBundleIssueCheckedColor, typedValue, true);
        int checkedSeverityTextColor = typedValue.data;

        getTheme().resolveAttribute(R.attr.jalvibexSendBundleIssueUncheckedColor, typedValue, true);

        int uncheckedSeverityTextColor = typedValue.data;

        for (View severityView : mSeverityViews) {
            SeverityViewTag tag = (SeverityViewTag)severityView.getTag();

            if (tag.severity == severity) {
                tag.labelView.setTextColor(appearance.ReportSeverityLabelActiveColor == null ? checkedSeverityTextColor : appearance.ReportSeverityLabelActiveColor);
                ViewUtils.setImageViewAlpha(tag.iconView, 255);
                tag.checked = true;
            } else {
                tag.labelView.setTextColor(appearance.ReportTextColor == null ? uncheckedSeverityTextColor : appearance.ReportTextColor);
                ViewUtils.setImageViewAlpha(tag.iconView, 51);
                tag.checked = false;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a change to a defined night mode recreates the screen, so onCreate picks the
        // matching theme again; mPaths survive through onSaveInstanceState.
        int currentTheme = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (currentTheme)
        {
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_YES:
                recreate();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bundle is resolved before super.onCreate so that the adapter can be told about it
        // first.
        SendBundleInfo sendBundleInfo = getSendBundleInfoExtra(getIntent());

        if (sendBundleInfo == null) {
            sendBundleInfo = new SendBundleInfo(d_2.s().x());
        }

        mSendBundleInfo = sendBundleInfo;

        // Opening needs the adapter's consent and d_2.s().f().j() to be false; otherwise the
        // screen frees its resources and finishes without a layout.
        boolean allowActivityStart = JalvibexInternalAdapter.onSendBundleActivityStarted(this, sendBundleInfo) && !d_2.s().f().j();

        super.onCreate(savedInstanceState);

        if (!allowActivityStart) {
            clearAndFinish();
            return;
        }

        // The theme follows the system night mode
        final int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.JalvibexActivityDarkTheme);
                mIsDarkModeEnabled = true;
                break;
            default:
                setTheme(R.style.JalvibexActivityLightTheme);
                mIsDarkModeEnabled = false;
        }

        // setTheme must come before the layout is inflated, or the views would not pick up the
        // chosen theme.
        setContentView(R.layout.jalvibex_activity_send_bundle);

        initializeActionBar();

        initializeViews();

        applyStyle();

        applyPlaceholdersContent();

        // Runs before the state restore below, because replaying saved paths draws with mCanvas
        // and mPaint created here.
        loadScreenshot();

        updateViews();

        // The keyboard opens at once unless S() returns 2 or k0() is true.
        if (DeviceInfoProvider.D().S() != 2 && !DeviceInfoProvider.D().k0()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        if (savedInstanceState != null) {
            // After recreation the saved paths are replayed onto the fresh copy of the screenshot;
            // on first creation the initial bitmap is passed to d_2.s().A().a instead.
            ArrayList<z.a_2> savedColoredPaths = savedInstanceState.getParcelableArrayList(STATE_COLORED_PATHS);
            mPaths.clear();
            mPaths.addAll(savedColoredPaths);

            updateCanvasByPaths(mPaths);
        } else if (mInitialBitmap != null) {
            d_2.s().A().a(mInitialBitmap);
        }

        // Registered last, once the views it resizes exist.
        applySettingsForSmallScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When d_2.s().Q() is true, a b.b_2 with the wait-for-update text is shown, and either of
        // its callbacks cancels the report.
        if (d_2.s().Q()) {
            b.b_2 progressDialog = new b.b_2(this);

            progressDialog.a(R.string.jalvibex_report_wait_for_update);
            progressDialog.a(mUnsupportedSdkInfoListener);
            progressDialog.show();
        }

        // Fires on every resume, not only on the first.
        j.a_2.a().a(LifecycleEventTypes.AfterReportShown);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the paths are saved; the bitmaps are loaded again by UUID in onCreate.
        outState.putParcelableArrayList(STATE_COLORED_PATHS, mPaths);
    }

    @Override
    public void onBackPressed()
    {
        // Back does not finish directly; it goes through the same discard confirmation as the
        // negative button.
        showRemoveBugDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_SCREENSHOT_REQUEST_CODE) {
            // A cancelled edit keeps the previous paths; an OK result replaces them and redraws.
            if (resultCode == RESULT_OK) {
                ArrayList<z.a_2> coloredPaths = EditScreenshotActivity.getResult(data);

                mPaths.clear();
                mPaths.addAll(coloredPaths);

                updateCanvasByPaths(mPaths);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Per-group view state: the severity it stands for, its label and icon views, and a checked
     * flag written only by updateSeverityViews.
     */
    private class SeverityViewTag {
        public SeverityViewTag(View severityView, IssueSeverity severity) {
            this.severity = severity;
            this.labelView = (TextView) severityView.findViewById(R.id.text);
            this.iconView = (ImageView) severityView.findViewById(R.id.image);
        }

        IssueSeverity severity;
        TextView labelView;
        ImageView iconView;
        boolean checked;
    }

    /**
     * Both callbacks lead to the same cancel: a negative result with no bundle, then
     * clearAndFinish.
     */
    private final c_2 mUnsupportedSdkInfoListener = new c_2() {
        @Override
        public void a() {
            onEntityActionCanceled();
        }

        @Override
        public void b() {
            onEntityActionCanceled();
        }

        private void onEntityActionCanceled() {
            JalvibexInternalAdapter.onSendBundleActivityResult(false, null);
            clearAndFinish();
        }
    };
}
