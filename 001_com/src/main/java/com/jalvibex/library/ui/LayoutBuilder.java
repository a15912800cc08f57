package com.jalvibex.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexResources;
import com.jalvibex.library.R;
import com.jalvibex.library.SpeechBubbleShape;
import com.jalvibex.library.ResourceIds;
import com.jalvibex.library.StrokeIconDrawable;
import com.jalvibex.library.ThemeColors;
import com.jalvibex.library.ViewIds;
import com.jalvibex.library.shared.util.UIUtils;

/**
 * Builds the SDK screens in code (no layout resources) with the ids of {@link ViewIds} and
 * {@link ResourceIds}, in light or dark colours after the configuration's night mode.
 */
public final class LayoutBuilder {

    private final Context context;
    private final StyleResolver styleResolver;

    private LayoutBuilder(@NonNull Context context) {
        this.context = context;
        this.styleResolver = new StyleResolver(context);
    }

    @NonNull
    public static LayoutBuilder get(@NonNull Context context) {
        return new LayoutBuilder(context);
    }

    /**
     * Sets the platform Material theme, dark or light after the night mode, before the content view.
     */
    public static void applyProgrammaticTheme(@NonNull Activity activity) {
        ThemeColors.applyDefaultTheme(activity);
    }

    @NonNull
    public StyleResolver getStyleResolver() {
        return styleResolver;
    }

    /**
     * The report form. Without an action bar the caller adds {@link #createCustomActionBar()} as
     * the first child of {@link ViewIds#topContainer}.
     */
    @NonNull
    public View createSendBundleActivityLayout(boolean noActionBar) {
        final LinearLayout root = new LinearLayout(context);
        root.setId(ViewIds.reportRoot);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(styleResolver.getActivityBackgroundColorWithFallback());

        final LinearLayout top = new LinearLayout(context);
        top.setId(ViewIds.topContainer);
        top.setOrientation(LinearLayout.VERTICAL);
        root.addView(top, matchWrap());

        final ScrollView scroll = new ScrollView(context);
        final LinearLayout content = new LinearLayout(context);
        content.setId(ViewIds.contentContainer);
        content.setOrientation(LinearLayout.VERTICAL);
        final int padding = dp(12);
        content.setPadding(padding, padding, padding, padding);
        scroll.addView(content, matchWrap());
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        content.addView(createInput(ViewIds.summary, "Summary", false), matchWrap());

        final FrameLayout descriptionRow = new FrameLayout(context);
        final EditText description = createInput(ViewIds.description, "Description", true);
        description.setMinLines(5);
        description.setPadding(dp(7), dp(7), dp(77 + 14), dp(7));
        descriptionRow.addView(description, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout screenshotColumn = new LinearLayout(context);
        screenshotColumn.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout screenshotContainer = new FrameLayout(context);
        screenshotContainer.setId(ViewIds.screenshotContainer);
        final ImageView screenshot = new ImageView(context);
        screenshot.setId(ViewIds.screenshot);
        screenshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        screenshotContainer.addView(screenshot, new FrameLayout.LayoutParams(dp(77), dp(77)));
        final ImageView remove = new ImageView(context);
        remove.setId(ViewIds.removeScreenshot);
        remove.setImageDrawable(StrokeIconDrawable.create(context, 0xFFFF5858, (byte) 2));
        final FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(dp(20), dp(20));
        removeParams.gravity = Gravity.END | Gravity.TOP;
        screenshotContainer.addView(remove, removeParams);
        screenshotColumn.addView(screenshotContainer);
        final TextView edit = createText(ViewIds.editScreenshot, "Edit");
        edit.setGravity(Gravity.CENTER);
        screenshotColumn.addView(edit, matchWrap());
        final FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(dp(77), ViewGroup.LayoutParams.WRAP_CONTENT);
        columnParams.gravity = Gravity.END | Gravity.TOP;
        columnParams.setMargins(0, dp(7), dp(7), 0);
        descriptionRow.addView(screenshotColumn, columnParams);
        content.addView(descriptionRow, matchWrap());

        final EditText email = createInput(ViewIds.userIdentifier, "Email", false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        content.addView(email, matchWrap());
        content.addView(createInput(ViewIds.labels, "Labels, separated by commas", false), matchWrap());

        final LinearLayout priority = new LinearLayout(context);
        priority.setId(ViewIds.prioritySelector);
        priority.setOrientation(LinearLayout.HORIZONTAL);
        priority.addView(createSeverity(ViewIds.severityVeryLow, "Low", 0xFF61B3FF), weighted());
        priority.addView(createSeverity(ViewIds.severityMedium, "Medium", 0xFF5FC75F), weighted());
        priority.addView(createSeverity(ViewIds.severityHigh, "High", 0xFFFFC13C), weighted());
        priority.addView(createSeverity(ViewIds.severityCritical, "Critical", 0xFFFF8A3C), weighted());
        priority.addView(createSeverity(ViewIds.severityBlocker, "Blocker", 0xFFFF5858), weighted());
        content.addView(priority, matchWrap());

        final TextView version = createText(ViewIds.version, "");
        version.setGravity(Gravity.END);
        version.setTextColor(styleResolver.getFeedbackVersionInfoTextColorWithFallback());
        content.addView(version, matchWrap());

        return root;
    }

    /**
     * Custom view for the platform action bar: a discard button and the send button.
     */
    @NonNull
    public View createDefaultJalvibexActionBarLayout() {
        return createCustomActionBar();
    }

    /**
     * The same bar for a window without an action bar.
     */
    @NonNull
    public View createCustomActionBar() {
        final LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(dp(48));
        bar.setPadding(dp(8), 0, dp(8), 0);

        final ImageView negative = new ImageView(context);
        negative.setId(ViewIds.negativeButton);
        negative.setImageDrawable(StrokeIconDrawable.create(context, styleResolver.getActionBarTextColorWithFallback(), (byte) 1));
        bar.addView(negative, new LinearLayout.LayoutParams(dp(24), dp(24)));

        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));

        final TextView positive = createText(ViewIds.positiveButton, "");
        positive.setTextColor(styleResolver.getActionBarTextColorWithFallback());
        positive.setPadding(dp(8), dp(8), dp(8), dp(8));
        bar.addView(positive, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    /**
     * Content of the confirmation dialog: title, message and the negative and positive buttons.
     */
    @NonNull
    public View createConfirmationDialogLayout() {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(12));
        root.setBackgroundColor(styleResolver.getActivityBackgroundColorWithFallback());

        final TextView title = createText(ResourceIds.dialogTitle, "");
        title.setTextSize(18);
        root.addView(title, matchWrap());
        final TextView message = createText(ResourceIds.dialogMessage, "");
        message.setPadding(0, dp(8), 0, dp(8));
        root.addView(message, matchWrap());

        final LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        final TextView negative = createText(ResourceIds.dialogNegativeButton, "");
        negative.setPadding(dp(12), dp(8), dp(12), dp(8));
        buttons.addView(negative);
        final TextView positive = createText(ResourceIds.dialogPositiveButton, "");
        positive.setPadding(dp(12), dp(8), dp(12), dp(8));
        positive.setTextColor(styleResolver.getBugReportingIssueCheckedColor());
        buttons.addView(positive);
        root.addView(buttons, matchWrap());
        return root;
    }

    /**
     * The screenshot editor: the image with the drawing view over it, the colour choice and the
     * clear button. Without an action bar the caller adds {@link #buildSendBar()} first in
     * R.id.layout_parent.
     */
    @NonNull
    public View buildScreenshotEditor(@NonNull RatioImageView image, @NonNull DrawingView drawing) {
        final LinearLayout root = new LinearLayout(context);
        root.setId(R.id.layout_parent);
        root.setOrientation(LinearLayout.VERTICAL);

        final FrameLayout background = new FrameLayout(context);
        background.setId(R.id.layout_background);
        background.setBackgroundColor(styleResolver.getActivityBackgroundColorWithFallback());
        final FrameLayout container = new FrameLayout(context);
        container.setId(R.id.layout_container);
        image.setId(R.id.bgImage);
        image.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.addView(image);
        drawing.setId(R.id.img_draw);
        container.addView(drawing, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        background.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(background, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        final LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(8), dp(8), dp(8), dp(8));
        final RadioGroup colors = new RadioGroup(context);
        colors.setId(R.id.radio_colors);
        colors.setOrientation(LinearLayout.HORIZONTAL);
        colors.addView(createColorButton(R.id.radio_control_black, 0xff6394f2));
        colors.addView(createColorButton(R.id.radio_control_green, 0xfff74f57));
        colors.addView(createColorButton(R.id.radio_control_red, 0xfff1ce27));
        colors.addView(createColorButton(R.id.radio_control_pink, 0xff1fc05c));
        bottom.addView(colors, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final ImageView clear = new ImageView(context);
        clear.setId(R.id.btn_clear);
        clear.setImageDrawable(StrokeIconDrawable.create(context, styleResolver.getActivityTextColorWithFallback(), (byte) 7));
        bottom.addView(clear, new LinearLayout.LayoutParams(dp(32), dp(32)));
        root.addView(bottom, matchWrap());
        return root;
    }

    /**
     * Action bar custom view of the screenshot editor: cancel and save.
     */
    @NonNull
    public View buildToolbar() {
        return buildSendBar();
    }

    @NonNull
    public View buildSendBar() {
        final View bar = createCustomActionBar();
        bar.findViewById(ViewIds.negativeButton).setId(R.id.btn_cancel);
        bar.findViewById(ViewIds.positiveButton).setId(R.id.btn_save);
        return bar;
    }

    @NonNull
    private RadioButton createColorButton(int id, int color) {
        final RadioButton button = new RadioButton(context);
        button.setId(id);
        button.setButtonTintList(ColorStateList.valueOf(color));
        return button;
    }

    @NonNull
    private View createSeverity(int id, @NonNull String label, int color) {
        final LinearLayout group = new LinearLayout(context);
        group.setId(id);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setGravity(Gravity.CENTER_HORIZONTAL);
        group.setClickable(true);
        group.setPadding(0, dp(8), 0, dp(8));

        final ImageView icon = new ImageView(context);
        icon.setId(ViewIds.severityIcon);
        final GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        icon.setImageDrawable(dot);
        group.addView(icon, new LinearLayout.LayoutParams(dp(16), dp(16)));

        final TextView text = createText(ViewIds.severityLabel, label);
        text.setGravity(Gravity.CENTER);
        group.addView(text, matchWrap());
        return group;
    }

    @NonNull
    private EditText createInput(int id, @NonNull String hint, boolean multiLine) {
        final EditText input = new EditText(context);
        input.setId(id);
        input.setHint(hint);
        input.setTextColor(styleResolver.getActivityTextColorWithFallback());
        input.setHintTextColor(styleResolver.getActivityHintTextColorWithFallback());
        input.setInputType(InputType.TYPE_CLASS_TEXT | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        if (multiLine) {
            input.setGravity(Gravity.TOP | Gravity.START);
        }
        return input;
    }

    @NonNull
    private TextView createText(int id, @NonNull String text) {
        final TextView view = new TextView(context);
        view.setId(id);
        view.setText(text);
        view.setTextColor(styleResolver.getActivityTextColorWithFallback());
        return view;
    }

    /** Sets the screen's theme before its content view, as {@link #applyProgrammaticTheme}. */
    public static void init(@NonNull Activity activity) {
        applyProgrammaticTheme(activity);
    }

    /** Message bubble: incoming (developer) bubbles have the tail on the left, outgoing on the right. */
    @NonNull
    public static Drawable createIconDrawable(@NonNull Context context, int color, boolean incoming) {
        return new SpeechBubbleShape(context, color, incoming ? (byte) 1 : (byte) 0);
    }

    /** Feedback screen root: the email prompt container over the message list container. */
    @NonNull
    public View buildRootLayout() {
        final LinearLayout root = new LinearLayout(context);
        root.setId(JalvibexResources.feedbackRootId);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(styleResolver.getActivityBackgroundColorWithFallback());
        final FrameLayout frames = new FrameLayout(context);
        final FrameLayout content = new FrameLayout(context);
        content.setId(JalvibexResources.contentContainerId);
        frames.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final FrameLayout fragment = new FrameLayout(context);
        fragment.setId(JalvibexResources.fragmentContainerId);
        frames.addView(fragment, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(frames, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /** Feedback header: back button, title and subtitle. */
    @NonNull
    public View buildFeedbackHeader() {
        final LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(8), dp(8), dp(8));
        final ImageView back = new ImageView(context);
        back.setId(JalvibexResources.backButtonId);
        back.setImageDrawable(StrokeIconDrawable.create(context, styleResolver.getActionBarTextColorWithFallback(), (byte) 3));
        bar.addView(back, new LinearLayout.LayoutParams(dp(32), dp(32)));
        final LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(12), 0, 0, 0);
        final TextView title = createText(JalvibexResources.actionBarTitleId, "Feedback");
        title.setTextSize(20);
        title.setTextColor(styleResolver.getActionBarTextColorWithFallback());
        titles.addView(title, matchWrap());
        final TextView subtitle = createText(JalvibexResources.actionBarSubtitleId, "Chat with the developers");
        subtitle.setTextColor(styleResolver.getActionBarTextColorWithFallback());
        titles.addView(subtitle, matchWrap());
        bar.addView(titles, weighted());
        return bar;
    }

    /** The email prompt of the feedback screen. */
    @NonNull
    public View buildRequestEmailScreen() {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.setBackgroundColor(styleResolver.getActivityBackgroundColorWithFallback());
        root.addView(createText(JalvibexResources.emailTitleId, "Leave your email so that the developers can answer you"), matchWrap());
        final EditText email = createInput(JalvibexResources.emailEditId, "Email", false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(email, matchWrap());
        final Button next = new Button(context);
        next.setId(JalvibexResources.continueButtonId);
        next.setText("Continue");
        root.addView(next, matchWrap());
        final Button skip = new Button(context);
        skip.setId(JalvibexResources.skipButtonId);
        skip.setText("Skip");
        skip.setTextColor(styleResolver.getButtonSecondaryTextColorWithFallback());
        root.addView(skip, matchWrap());
        return root;
    }

    /** The feedback message list with the input line below it. */
    @NonNull
    public View buildAttachmentScreen() {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        final ListView list = new ListView(context);
        list.setId(JalvibexResources.messageListId);
        list.setDivider(null);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        final View delimiter = new View(context);
        delimiter.setId(JalvibexResources.bottomDelimiterId);
        delimiter.setBackgroundColor(styleResolver.getFeedbackDelimiterBackgroundColorWithFallback());
        root.addView(delimiter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        final LinearLayout input = new LinearLayout(context);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.addView(createInput(JalvibexResources.inputMessageId, "Message", true), weighted());
        final ImageView send = new ImageView(context);
        send.setId(JalvibexResources.sendButtonId);
        send.setImageDrawable(StrokeIconDrawable.create(context, styleResolver.getBugReportingIssueCheckedColor(), (byte) 5));
        input.addView(send, new LinearLayout.LayoutParams(dp(40), dp(40)));
        root.addView(input, matchWrap());
        return root;
    }

    /** A message row: version note, date, avatar and the bubble with the text. */
    @NonNull
    public View buildWelcomeHeader() {
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(8), dp(4), dp(8), dp(4));
        final TextView version = createText(JalvibexResources.versionChangedTextId, "");
        version.setGravity(Gravity.CENTER);
        version.setTextColor(styleResolver.getFeedbackVersionInfoTextColorWithFallback());
        row.addView(version, matchWrap());
        final TextView date = createText(JalvibexResources.dateTextId, "");
        date.setGravity(Gravity.CENTER);
        date.setTextColor(styleResolver.getFeedbackDateTextColorWithFallback());
        row.addView(date, matchWrap());
        final LinearLayout line = new LinearLayout(context);
        final ImageView avatar = new ImageView(context);
        avatar.setId(JalvibexResources.avatarId);
        line.addView(avatar, new LinearLayout.LayoutParams(dp(32), dp(32)));
        final FrameLayout bubble = new FrameLayout(context);
        bubble.setId(JalvibexResources.messageBubbleId);
        bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
        bubble.addView(createText(JalvibexResources.messageTextId, ""));
        line.addView(bubble, weighted());
        row.addView(line, matchWrap());
        return row;
    }

    /** The service row of the message list: loading indicator, or the error with Retry. */
    @NonNull
    public View buildLoadingView() {
        final FrameLayout row = new FrameLayout(context);
        final LinearLayout loading = new LinearLayout(context);
        loading.setId(JalvibexResources.loadingViewId);
        loading.setGravity(Gravity.CENTER);
        loading.addView(new ProgressBar(context), new LinearLayout.LayoutParams(dp(24), dp(24)));
        loading.addView(createText(JalvibexResources.loadingTextId, "Loading"));
        row.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout error = new LinearLayout(context);
        error.setId(JalvibexResources.errorContainerId);
        error.setGravity(Gravity.CENTER);
        error.addView(createText(JalvibexResources.errorTextId, ""));
        final Button retry = new Button(context);
        retry.setId(JalvibexResources.retryButtonId);
        retry.setText("Retry");
        error.addView(retry);
        row.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** Content of {@link com.jalvibex.library.TextDialog}: the message and its buttons. */
    @NonNull
    public View buildThankYouScreen() {
        final LinearLayout panel = new LinearLayout(context);
        panel.setId(JalvibexResources.contentPanelId);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(20), dp(20), dp(12));
        panel.setBackgroundColor(styleResolver.getActivityBackgroundColorWithFallback());
        panel.addView(createText(JalvibexResources.messageTextId, ""), matchWrap());
        final View extra = new View(context);
        extra.setId(JalvibexResources.extraViewId);
        panel.addView(extra, matchWrap());
        final LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.addView(createText(JalvibexResources.secondaryButtonId, ""));
        final TextView confirm = createText(JalvibexResources.confirmButtonId, "");
        confirm.setPadding(dp(12), dp(8), dp(12), dp(8));
        confirm.setTextColor(styleResolver.getBugReportingIssueCheckedColor());
        buttons.addView(confirm);
        panel.addView(buttons, matchWrap());
        return panel;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    private int dp(float value) {
        return UIUtils.dipsToPixels(context, value);
    }

    /**
     * Default colours of the SDK screens, used where the app set no appearance colour.
     */
    public static final class StyleResolver {
        private final boolean dark;

        StyleResolver(@NonNull Context context) {
            dark = (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }

        public int getBugReportingIssueCheckedColor() {
            return dark ? 0xFF8AB4F8 : 0xFF1A73E8;
        }

        public int getBugReportingIssueUncheckedColor() {
            return dark ? 0xFF9AA0A6 : 0xFF637E99;
        }

        public int getActivityBackgroundColorWithFallback() {
            return dark ? 0xFF121212 : 0xFFEDF1F6;
        }

        public int getActionBarTextColorWithFallback() {
            return dark ? 0xFFFFFFFF : 0xFF637E99;
        }

        public int getFeedbackDateTextColorWithFallback() {
            return dark ? 0xFF9AA0A6 : 0xFF8A9BAD;
        }

        public int getActivityTextColorWithFallback() {
            return dark ? 0xFFFFFFFF : 0xFF303A45;
        }

        public int getActivityHintTextColorWithFallback() {
            return dark ? 0xFF80868B : 0xFF9AA8B5;
        }

        public int getFeedbackDelimiterBackgroundColorWithFallback() {
            return dark ? 0xFF2C2C2C : 0xFFD6DDE5;
        }

        public int getFeedbackVersionInfoTextColorWithFallback() {
            return dark ? 0xFF9AA0A6 : 0xFF8A9BAD;
        }

        public int getButtonSecondaryTextColorWithFallback() {
            return dark ? 0xFF9AA0A6 : 0xFF637E99;
        }
    }
}
