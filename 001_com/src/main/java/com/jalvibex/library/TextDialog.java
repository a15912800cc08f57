/*
 * Shows a one-message dialog with only a confirm button, built from LayoutBuilder's thank-you
 * screen. It reports to an optional TimingHooks listener: pressing confirm dismisses the dialog
 * and then calls begin(), and any dismissal, including the one caused by confirm, calls end().
 */
package com.jalvibex.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public class TextDialog extends Dialog {
    protected TextView confirmButton;
    private TimingHooks listener;
    private TextView titleView;

    /**
     * dismiss() is called before begin(), so begin() runs while the dialog is already closing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextDialog.this.dismiss();
            if (TextDialog.this.listener != null) {
                TextDialog.this.listener.begin();
            }
        }
    };
    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (TextDialog.this.listener != null) {
                TextDialog.this.listener.end();
            }
        }
    };

    public TextDialog(Context context) {
        super(context);
        // The content view must be set before bindViews, because bindViews looks up and changes
        // views inside it.
        com.jalvibex.library.ui.LayoutBuilder create = com.jalvibex.library.ui.LayoutBuilder.get(context);
        setContentView(create.buildThankYouScreen());
        bindViews();
    }

    /**
     * Hides the framework title, the secondary button and the extra view; 8 is View.GONE. It
     * requires the message, confirm button and content panel views to exist in the layout. A
     * subclass that overrides it must redo this wiring, including the click and dismiss listeners.
     */
    protected void bindViews() {
        // android.R.id.title
        View title = findViewById(16908310);
        if (title != null) {
            title.setVisibility(8);
        }
        this.titleView = (TextView) findViewById(JalvibexResources.messageTextId);
        TextView findViewById = (TextView) findViewById(JalvibexResources.confirmButtonId);
        this.confirmButton = findViewById;
        findViewById.setOnClickListener(this.clickListener);
        this.confirmButton.setText(JalvibexResources.confirmButtonText);
        findViewById(JalvibexResources.secondaryButtonId).setVisibility(8);
        findViewById(JalvibexResources.extraViewId).setVisibility(8);
        setOnDismissListener(this.dismissListener);

        View panel = findViewById(JalvibexResources.contentPanelId);
        // Sets 8dp of padding on the left and right and keeps the panel's existing top and bottom
        // padding.
        int paddingPx = ViewUtils.dpToPx(getContext(), 8.0f);
        panel.setPadding(paddingPx, panel.getPaddingTop(), paddingPx, panel.getPaddingBottom());
    }

    /**
     * Takes a string resource id. It works only once bindViews has found the message view.
     */
    public void setMessage(int i) {
        this.titleView.setText(i);
    }

    /**
     * Passing null turns off both the begin and the end callbacks.
     */
    public void setListener(TimingHooks timingHooks) {
        this.listener = timingHooks;
    }
}
