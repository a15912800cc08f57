/*
 * Shows a bug-report form with a summary, a description and a row of severity radio buttons, fills
 * it from a SendBundleInfo, and reads it back as a new SendBundleInfo that also carries the last
 * saved email. The constructor inflates the layout, wires the views, builds the severity buttons,
 * then checks one of them through updateViews. getSendBundleInfo maps the checked button's
 * position straight onto IssueSeverity.values(), so the button order has to match the enum's
 * declaration order. The positive and negative buttons each dismiss the dialog and then notify an
 * optional listener, and the settings link opens SettingsActivity.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.R;
import com.jalvibex.library.activity.SettingsActivity;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.util.gui.ViewUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SendBundleDialog extends Dialog {
    private TextView mSummaryView;
    private TextView mDescriptionView;
    private TextView mVersionView;
    private RadioGroup mSeverityRadioGroup;
    protected Button mPositiveButton;
    protected Button mNegativeButton;
    private View mSettingsView;
    private View mContentContainer;
    private OnGeneralButtonsClickListener mClickListener;
    /**
     * Only the positive button sets this, and nothing sets it back to false, so after a send it
     * stays true for the life of this dialog.
     */
    private boolean mIsSendButtonClicked;

    public SendBundleDialog(Context context, SendBundleInfo sendBundleInfo) {
        super(context, R.style.Dialog2Buttons);

        setContentView(R.layout.dialog_send_bundle);

        this.initializeViews();
        this.updateViews(sendBundleInfo);

        // Asks the window to show the soft keyboard when it appears, so the user can type the
        // summary right away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public SendBundleInfo getSendBundleInfo() {
        SendBundleInfo sendBundleInfo = new SendBundleInfo();
        sendBundleInfo.Summary = ViewUtils.getText(mSummaryView);
        sendBundleInfo.Description = ViewUtils.getText(mDescriptionView);
        sendBundleInfo.Email = this.getLastEmail();
        // The position of the checked button becomes the enum index. For example, the third button
        // (index 2) gives the third IssueSeverity constant. updateViews checks a button while the
        // dialog is built, so a checked button exists here.
        int severityItemIndex = getCheckedSeverityItemIndex();
        sendBundleInfo.Severity = IssueSeverity.values()[severityItemIndex];
        return sendBundleInfo;
    }

    public void setOnClickListener(OnGeneralButtonsClickListener listener) {
        mClickListener = listener;
    }

    public boolean isSendButtonClicked() {
        return mIsSendButtonClicked;
    }

    protected void initializeViews() {
        mContentContainer = findViewById(R.id.contentContainer);
        mContentContainer.setOnClickListener(ViewUtils.sEmptyClickListener);

        mSummaryView = (TextView)findViewById(R.id.summary);
        mDescriptionView = (TextView)findViewById(R.id.description);

        mPositiveButton = (Button)findViewById(R.id.positiveButton);
        mPositiveButton.setOnClickListener(positiveButtonClickListener);

        mNegativeButton = (Button)findViewById(R.id.negativeButton);
        // The layout may omit the negative button, so it is wired only when findViewById finds it.
        if (mNegativeButton != null) {
            mNegativeButton.setOnClickListener(negativeButtonClickListener);
        }

        mVersionView = (TextView) findViewById(R.id.version);
        // Shows the text "v. " followed by the jalvibex_version string resource.
        mVersionView.setText(MessageFormat.format("v. {0}", getContext().getString(R.string.jalvibex_version)));

        mSettingsView = findViewById(R.id.settings);
        mSettingsView.setOnClickListener(mSettingsClickListener);

        mSeverityRadioGroup = (RadioGroup)findViewById(R.id.severityRadioGroup);
        // Must run after mSeverityRadioGroup is assigned on the line above, because it adds
        // children to that group.
        this.initializeSeverityRadioGroup();
    }

    /**
     * Resolves the checked id to its view inside the group, then returns that view's position
     * among the group's children, not its id.
     */
    private int getCheckedSeverityItemIndex() {
        View checkedItem = mSeverityRadioGroup.findViewById(mSeverityRadioGroup.getCheckedRadioButtonId());
        return mSeverityRadioGroup.indexOfChild(checkedItem);
    }

    /**
     * Builds the buttons in the order low, medium, high, critical, blocker. Both updateViews and
     * getCheckedSeverityItemIndex rely on that position matching the IssueSeverity ordinals. It
     * then gives every button the width of the widest one, so the row looks even.
     */
    private void initializeSeverityRadioGroup() {
        final List<String> severities = new ArrayList<String>();
        severities.add(getContext().getString(R.string.severity_low));
        severities.add(getContext().getString(R.string.severity_medium));
        severities.add(getContext().getString(R.string.severity_high));
        severities.add(getContext().getString(R.string.severity_critical));
        severities.add(getContext().getString(R.string.severity_blocker));

        int maxWidth = 0;

        final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        final boolean isSmallScreen =
                JalvibexEnvironment.getInstance().getDeviceInfoProvider().isSmallScreen(getContext());

        for (int i = 0; i < severities.size(); i++) {
            //we create fresh instance of radio button for every severity
            final RadioButton radioButton =
                    (RadioButton) layoutInflater.inflate(R.layout.severity_radio_button, null);

            radioButton.setText(severities.get(i));
            // When the screen is not small, the text grows by 1dp converted to pixels. For
            // example, a 28px text size at a density where 1dp is 2px becomes 30px.
            if (!isSmallScreen) {
                float oldTextSizePx = radioButton.getTextSize();
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        oldTextSizePx + ViewUtils.dipsToPixels(getContext(), 1.0F));
            }

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
            );

            // The margin only separates buttons, so the first one gets no left margin.
            if (i != 0) {
                params.leftMargin = Math.round(getContext().getResources().getDimension(R.dimen.severity_button_margin));
            }
            mSeverityRadioGroup.addView(radioButton, params);

            // Measures each button against the display size as an upper bound, after its text size
            // is set, so the measured width includes any enlarged text.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
            radioButton.measure(widthMeasureSpec, heightMeasureSpec);

            int width = radioButton.getMeasuredWidth();
            // Keeps a running maximum. For example, measured widths of 80, 95 and 120 leave
            // maxWidth at 120.
            maxWidth = Math.max(maxWidth, width);
        }

        //set equal width for all of severity buttons
        for (int i = 0; i < mSeverityRadioGroup.getChildCount(); i++) {
            View child = mSeverityRadioGroup.getChildAt(i);

            // Reuses the params given to addView and only overwrites the width, so the left
            // margins set above are kept.
            final ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            layoutParams.width = maxWidth;
            child.setLayoutParams(layoutParams);
        }
    }

    /**
     * With no info, the fields stay empty and the first button (low) is checked. With info, the
     * fields are filled and the button at the severity's ordinal is checked; a null severity falls
     * back to index 0.
     */
    private void updateViews(SendBundleInfo sendBundleInfo) {
        if (sendBundleInfo == null) {
            ((RadioButton)mSeverityRadioGroup.getChildAt(0)).setChecked(true);
            return;
        }
        mSummaryView.setText(sendBundleInfo.Summary);
        mDescriptionView.setText(sendBundleInfo.Description);
        int selectedIndex = sendBundleInfo.Severity == null ? 0 : sendBundleInfo.Severity.ordinal();
        ((RadioButton)mSeverityRadioGroup.getChildAt(selectedIndex)).setChecked(true);
    }

    private String getLastEmail() {
        return JalvibexEnvironment.getInstance().getPreferences().getLastEmail();
    }

    private View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismisses before notifying, so the listener runs with the dialog already closing.
            dismiss();
            if (mClickListener != null) {
                mClickListener.onNegativeButtonClick();
            }
        }
    };

    private View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            // The flag is set before the listener is called, so the callback can already read
            // isSendButtonClicked as true.
            mIsSendButtonClicked = true;
            if (mClickListener != null) {
                mClickListener.onPositiveButtonClick();
            }
        }
    };

    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts SettingsActivity from the dialog's context and does not dismiss the dialog.
            getContext().startActivity(new Intent(getContext(), SettingsActivity.class));
        }
    };
}
