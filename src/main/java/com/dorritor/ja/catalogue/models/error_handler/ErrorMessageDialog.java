/*
 * newInstance stores the message in the fragment arguments and the start listener in a field, and
 * makes the dialog non-cancellable. onCreateDialog builds an AlertDialog from the message, and
 * onStart informs the listener.
 */
package com.dorritor.ja.catalogue.models.error_handler;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.ja.catalogue.dialogs.DialogHelper;

/**
 * The standard API error dialog: the message and one OK button, which reports 1 to the dismiss
 * listener. It cannot be cancelled, so the OK button is the only way out.
 */
public class ErrorMessageDialog extends DialogHelper {
    private static final String ARG_MESSAGE = "message";

    /**
     * Told when the dialog starts showing.
     */
    public interface OnStartListener {
        void onStart(@NonNull ErrorMessageDialog dialog);
    }

    @Nullable
    private OnStartListener mOnStartListener;

    public ErrorMessageDialog() {
    }

    @NonNull
    public static ErrorMessageDialog newInstance(@Nullable String message, @Nullable OnStartListener onStartListener) {
        ErrorMessageDialog dialog = new ErrorMessageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        // The listener is held only in memory, not in the arguments. A dialog the system recreates
        // through the no-argument constructor therefore has no start listener, while its message
        // survives.
        dialog.mOnStartListener = onStartListener;
        dialog.setCancelable(false);
        return dialog;
    }

    @Nullable
    public String getMessage() {
        // Returns null when no arguments were set, for example on an instance made directly with
        // the constructor.
        return getArguments() == null ? null : getArguments().getString(ARG_MESSAGE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(getMessage())
                .setPositiveButton(new BaseBindingResources().message_ok, (d, which) -> {
                    DismissListener listener = getOnDismissListener();
                    if (listener != null) {
                        listener.onDismiss(1);
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every onStart, so the listener can be told again each time the fragment
        // restarts.
        if (mOnStartListener != null) {
            mOnStartListener.onStart(this);
        }
    }
}
