package com.jalvibex.library;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.ui.LayoutBuilder;

/**
 * A dialog with a title, a message and two text buttons, built from the thank-you screen layout.
 * Either button dismisses the dialog before it calls the callback: end() for the positive button,
 * begin() for the negative one.
 */
public class ActionDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    protected TextView positiveButton;
    protected TextView negativeButton;

    private TimingHooks callback;

    public ActionDialog(Context context) {
        super(context);

        setContentView(LayoutBuilder.get(context).createConfirmationDialogLayout());

        initViews();
    }

    protected void initViews() {
        // Hides the platform title view so that only the layout's own title shows.
        final View defaultTitle = findViewById(android.R.id.title);

        if (defaultTitle != null) {
            defaultTitle.setVisibility(View.GONE);
        }

        titleView = (TextView) findViewById(ResourceIds.dialogTitle);
        messageView = (TextView) findViewById(ResourceIds.dialogMessage);

        // The positive button must be in the layout. The negative one may be missing, in which
        // case setNegativeText cannot be used.
        positiveButton = (TextView) findViewById(ResourceIds.dialogPositiveButton);
        positiveButton.setOnClickListener(positiveClickListener);


        negativeButton = (TextView) findViewById(ResourceIds.dialogNegativeButton);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(negativeClickListener);
        }
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setMessage(String text) {
        messageView.setText(text);
    }

    public void setPositiveText(String text) {
        // The text is upper-cased according to StringUtils for the current context.
        positiveButton.setText(StringUtils.toUpperCaseForConfig(getContext(), text));
    }

    public void setNegativeText(String text) {
        negativeButton.setText(StringUtils.toUpperCaseForConfig(getContext(), text));
    }

    public void setCallback(TimingHooks callback) {
        this.callback = callback;
    }

    private final View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // dismiss runs first, so the callback always sees the dialog already closed.
            dismiss();

            if (ActionDialog.this.callback != null) {
                ActionDialog.this.callback.end();
            }
        }
    };

    private final View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            if (ActionDialog.this.callback != null) {
                ActionDialog.this.callback.begin();
            }
        }
    };
}
