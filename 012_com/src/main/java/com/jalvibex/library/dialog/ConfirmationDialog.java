/*
 * A confirmation dialog with a title, a description and one or two text buttons, inflated from a
 * fixed layout in the constructor. initializeViews looks up the views and wires the buttons. It is
 * protected and runs from the constructor, so a subclass override runs before that subclass's own
 * field initializers. Button labels are uppercased through StringUtils using the dialog's context.
 * A click on either button first dismisses the dialog and then, if a listener is set, reports
 * which button was pressed.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.ViewUtils;
import com.jalvibex.library.util.StringUtils;

public class ConfirmationDialog extends Dialog {
    private TextView mTitleView;
    private TextView mDescriptionView;
    protected TextView mPositiveButton;
    protected TextView mNegativeButton;

    private OnGeneralButtonsClickListener mClickListener;

    public ConfirmationDialog(Context context) {
        super(context, R.style.JalvibexConfirmationDialog);
        setContentView(R.layout.jalvibex_standard_dialog);
        initializeViews();
    }

    protected void initializeViews() {
        mTitleView = (TextView) findViewById(R.id.title);
        mDescriptionView = (TextView) findViewById(R.id.description);
        mPositiveButton = (TextView) findViewById(R.id.positiveButton);
        mPositiveButton.setOnClickListener(positiveButtonClickListener);
        mNegativeButton = (TextView) findViewById(R.id.negativeButton);

        // The layout may omit the negative button, so it is wired only when found.
        if(mNegativeButton != null) {
            mNegativeButton.setOnClickListener(negativeButtonClickListener);
        }

        // Extra right and bottom padding before Lollipop
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View contentContainer = findViewById(R.id.contentContainer);
            int padding = ViewUtils.dpToPx(getContext(), 5);

            contentContainer.setPadding(contentContainer.getPaddingLeft(), contentContainer.getPaddingTop(), padding, padding);
        }
    }

    public void setTitle(int resourceId) {
        mTitleView.setText(resourceId);
    }

    public void setTitle(String text) {
        mTitleView.setText(text);
    }

    public void setDescription(int resourceId) {
        mDescriptionView.setText(resourceId);
    }

    public void setDescription(String text) {
        mDescriptionView.setText(text);
    }

    public void setPositiveButtonText(int resourceId) {
        // The text goes through toUpperCase here and again inside the String overload.
        String title = StringUtils.toUpperCase(getContext(), getContext().getString(resourceId));

        setPositiveButtonText(title);
    }

    public void setPositiveButtonText(String text) {
        mPositiveButton.setText(StringUtils.toUpperCase(getContext(), text));
    }

    public void setNegativeButtonText(int resourceId) {
        String title = StringUtils.toUpperCase(getContext(), getContext().getString(resourceId));

        setNegativeButtonText(title);
    }

    public void setNegativeButtonText(String text) {
        mNegativeButton.setText(StringUtils.toUpperCase(getContext(), text));
    }

    public void setOnClickListener(OnGeneralButtonsClickListener value) {
        mClickListener = value;
    }

    /**
     * Dismisses before calling back, so the listener runs after the dialog has closed and can open
     * another dialog.
     */
    private View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if(mClickListener != null) {
                mClickListener.onNegativeButtonClick();
            }
        }
    };

    private View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if(mClickListener != null) {
                mClickListener.onPositiveButtonClick();
            }
        }
    };

}
