/*
 * Hosts SendBundleDialog in a DialogFragment that is retained across configuration changes. The
 * initial SendBundleInfo travels in the fragment arguments as a Gson JSON string and is parsed
 * back in onCreateDialog. Dismissals are forwarded to an optional listener after the fragment's
 * own handling.
 */
package com.jalvibex.library.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.data.SendBundleInfo;

public class SendBundleDialogFragment extends DialogFragment {

    private static final String KEY_INFO = "jalvibex_info";

    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * A null info leaves the arguments unset, so onCreateDialog passes null and the dialog opens
     * with empty fields and the first severity checked.
     */
    public static SendBundleDialogFragment newInstance(SendBundleInfo info) {
        SendBundleDialogFragment dialogFragment = new SendBundleDialogFragment();
        if (info != null) {
            Bundle arguments = new Bundle();
            String serializedInfo =
                    JalvibexEnvironment.getInstance().getGson().toJson(info);
            arguments.putString(KEY_INFO, serializedInfo);
            dialogFragment.setArguments(arguments);
        }

        return dialogFragment;
    }

    public SendBundleDialogFragment() {
        // Keeps this instance across configuration changes, which is why onDestroyView clears the
        // dialog's dismiss message.
        this.setRetainInstance(true);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SendBundleInfo info = null;

        // Both checks are needed because arguments are absent when newInstance got null info.
        if (getArguments() != null && getArguments().containsKey(KEY_INFO)) {
            String jsonInfo = getArguments().getString(KEY_INFO);
            info = JalvibexEnvironment.getInstance().getGson().fromJson(jsonInfo, SendBundleInfo.class);
        }
        return new SendBundleDialog(getActivity(), info);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Calls the fragment's own dismissal handling first, then the optional listener.
        super.onDismiss(dialogInterface);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialogInterface);
        }
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message so the retained dialog is not dismissed with the view
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }
}
