/*
 * Builds the standard retry dialog: a two-button DialogWithNButtons whose positive button asks the
 * listener to retry BundleUploadTask and whose negative button reports a cancel.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalvibex.library.BundleUploadTask;
import com.jalvibex.library.R;

public class Dialogs {
    public static Dialog createRetryDialog(Context context, int title, int description,
            final RetryCancelDialogListener dialogListener) {
        DialogWithNButtons dialog = new DialogWithNButtons(context, DialogWithNButtons.Type.TwoButtons);

		dialog.setTitle(title);
        dialog.setDescription(description);
		dialog.setNegativeButtonText(R.string.jalvibex_retry_dialog_negative_button);
		dialog.setPositiveButtonText(R.string.jalvibex_retry_dialog_positive_button);
        // The adapter leaves both callbacks empty, and both are overridden here. When
        // dialogListener is null, either click only dismisses the dialog.
        dialog.setOnClickListener(new OnGeneralButtonsClickListenerAdapter() {
            @Override
            public void onPositiveButtonClick() {
                if(dialogListener != null) {
                    dialogListener.onRetryButtonClick(BundleUploadTask.class);
                }
            }

            @Override
            public void onNegativeButtonClick() {
                if(dialogListener != null) {
                    dialogListener.onCancelButtonClick();
                }
            }
        });

		return dialog;
	}

    private Dialogs() {
    }

    public interface RetryCancelDialogListener {
        /**
         * Receives the class of the task to run again, so the implementer decides how to create
         * and start it.
         */
        void onRetryButtonClick(Class<? extends AsyncTask<?, ?, ?>> cls);
        void onCancelButtonClick();
    }
}
