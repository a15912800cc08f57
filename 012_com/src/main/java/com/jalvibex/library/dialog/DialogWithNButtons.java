/*
 * A dialog with a title, a description and one or two buttons. Its layout comes either from a
 * caller's resource id or from a Type value. The layout must contain topLevelContainer,
 * contentContainer and positiveButton, while negativeButton is optional. Tapping the outer
 * container closes the dialog, but taps on the content are swallowed so they do not close it. Each
 * button dismisses first and then notifies the optional listener. Unlike ConfirmationDialog, the
 * title is uppercased here and the button labels are not.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.ViewUtils;
import com.jalvibex.library.util.StringUtils;

public class DialogWithNButtons extends Dialog {
    protected Button mPositiveButton;
    protected Button mNegativeButton;
    private TextView mTitleView;
    private TextView mDescriptionView;

    private View mTopLevelContainer;
    private View mContentContainer;

    private OnGeneralButtonsClickListener mClickListener;

    /**
     * Chooses between the one-button and two-button layouts; any value other than OneButton
     * selects two buttons, and so does a null.
     */
    public enum Type {
        OneButton,
        TwoButtons
    }

    public DialogWithNButtons(Context context, int layoutResId) {
        super(context, R.style.JalvibexDialog2Buttons);

        setContentView(layoutResId);

        initializeViews();
    }

    public DialogWithNButtons(Context context, Type type) {
        super(context, R.style.JalvibexDialog2Buttons);

        if (type == Type.OneButton) {
            setContentView(R.layout.jalvibex_dialog_1_button);
        } else {
            setContentView(R.layout.jalvibex_dialog_2_buttons);
        }

        initializeViews();
    }

    /**
     * Always uses the two-button layout and sets all four texts at once.
     */
    public DialogWithNButtons(Context context, String title, String description, String positiveButtonText, String negativeButtonText) {
        this(context, Type.TwoButtons);

        setTitle(title);
        setDescription(description);
        setPositiveButtonText(positiveButtonText);
        setNegativeButtonText(negativeButtonText);
    }

    protected void initializeViews() {
        mTopLevelContainer = findViewById(R.id.topLevelContainer);
        // A tap that reaches the outer container rather than being consumed by the content closes
        // the dialog without notifying the listener.
        mTopLevelContainer.setOnClickListener(simplyCloseClickListener);

        mContentContainer = findViewById(R.id.contentContainer);
        // An empty listener makes the content container consume its own clicks, so taps inside it
        // do not reach the outer container and close the dialog.
        mContentContainer.setOnClickListener(v -> { });

        mTitleView = (TextView) findViewById(R.id.title);
        mDescriptionView = (TextView) findViewById(R.id.description);

        mPositiveButton = (Button) findViewById(R.id.positiveButton);
        mPositiveButton.setOnClickListener(positiveButtonClickListener);
        mNegativeButton = (Button) findViewById(R.id.negativeButton);

        if(mNegativeButton != null) {
            mNegativeButton.setOnClickListener(negativeButtonClickListener);
        }
    }

    public void setTitle(int resourceId) {
        String title = StringUtils.toUpperCase(getContext(), getContext().getString(resourceId));
        mTitleView.setText(title);
    }

    public void setTitle(String text) {
        mTitleView.setText(StringUtils.toUpperCase(getContext(), text));
    }

    public void setDescription(int resourceId) {
        mDescriptionView.setText(resourceId);
    }

    public void setDescription(String text) {
        mDescriptionView.setText(text);
    }

    public void setPositiveButtonText(int resourceId) {
        setPositiveButtonText(getContext().getString(resourceId));
    }

    public void setPositiveButtonText(String text) {
        mPositiveButton.setText(text);
    }

    public void setNegativeButtonText(int resourceId) {
        setNegativeButtonText(getContext().getString(resourceId));
    }

    public void setNegativeButtonText(String text) {
        // A one-button layout has no negative button, so this call does nothing there.
        if(mNegativeButton != null) {
            mNegativeButton.setText(text);
        }
    }

    public void setOnClickListener(OnGeneralButtonsClickListener value) {
        mClickListener = value;
    }

    private View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (mClickListener != null) {
                mClickListener.onNegativeButtonClick();
            }
        }
    };
    private View.OnClickListener simplyCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    private View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (mClickListener != null) {
                mClickListener.onPositiveButtonClick();
            }
        }
    };

    /**
     * A helper for subclasses that size views in code.
     */
    protected int dipToPixels(float dips) {
        return ViewUtils.dpToPx(getContext(), dips);
    }
}
