/*
 * Shows a modal alert built with AlertDialog.Builder from a message and one or two labels stored
 * in the arguments. openDialog creates the fragment, attaches the listener and passes it to the
 * navigator's showDialogWithListener. Button taps and cancels all go through deliverResult, whose
 * flag lets the listener hear at most one result per instance.
 */
package com.dorritor.ja.catalogue.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorritor.catalogue.presentation.TransitionManager;

/**
 * A modal message dialog with one or two buttons. The dismiss listener is told once: 1 for the
 * positive button, 0 for the negative button or a cancel. openDialog shows it through the
 * navigator, which shows it again if an earlier show failed.
 */
public class DialogHelper extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    public interface DismissListener {
        void onDismiss(int result);
    }

    @Nullable
    private DismissListener dismissListener;
    /**
     * Set by the first result, so a cancel after a tap, or a second tap, is ignored.
     */
    private boolean resultDelivered;

    public DialogHelper() {
    }

    @Nullable
    public static DialogHelper openDialog(@Nullable TransitionManager navigator, @Nullable String message,
                                          @Nullable String positiveLabel, @Nullable DismissListener listener) {
        // Single-button form: the negative label is null.
        return openDialog(navigator, message, positiveLabel, null, listener);
    }

    /** A null negativeLabel gives a single button. Does nothing without a navigator. */
    @Nullable
    public static DialogHelper openDialog(@Nullable TransitionManager navigator, @Nullable String message,
                                          @Nullable String positiveLabel, @Nullable String negativeLabel,
                                          @Nullable DismissListener listener) {
        // Returns null and shows nothing, so callers must allow for a null result.
        if (navigator == null) return null;
        DialogHelper dialog = new DialogHelper();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveLabel);
        args.putString(ARG_NEGATIVE, negativeLabel);
        dialog.setArguments(args);
        // The listener lives only in a field, not in the arguments.
        dialog.setOnDismissListener(listener);
        navigator.showDialogWithListener(dialog);
        return dialog;
    }

    @Nullable
    public DismissListener getOnDismissListener() {
        return dismissListener;
    }

    public void setOnDismissListener(@Nullable DismissListener listener) {
        // Can be replaced after showing; deliverResult reads whichever listener is set at that
        // moment.
        dismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Missing arguments give a dialog with no message or labels instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        deliverResult(1);
                    }
                });
        String negative = args.getString(ARG_NEGATIVE);
        // Without a negative label only the positive button is added.
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    deliverResult(0);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or a tap outside the dialog counts as the negative result 0.
        deliverResult(0);
    }

    private void deliverResult(int result) {
        // Keeps a tap followed by a cancel from reporting twice.
        if (resultDelivered) return;
        resultDelivered = true;
        if (dismissListener != null) {
            dismissListener.onDismiss(result);
        }
    }
}
