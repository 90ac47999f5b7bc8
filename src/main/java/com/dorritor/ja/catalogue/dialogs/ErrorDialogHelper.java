/*
 * Shows an error dialog at once through the navigator. The text is the given message or, when that
 * is null, the resource text looked up under common_message_error, and the caller's dismiss and
 * start listeners are attached before the dialog is handed over.
 */
package com.dorritor.ja.catalogue.dialogs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.error_handler.ErrorMessageDialog;

/**
 * Opens the app's error dialog directly (not through the error queue).
 */
public final class ErrorDialogHelper {

    private ErrorDialogHelper() {
    }

    /** A null message shows the generic error text. */
    public static void openDialog(@NonNull TransitionManager navigator, @Nullable String message,
                                  @Nullable DialogHelper.DismissListener dismissListener,
                                  @Nullable ErrorMessageDialog.OnStartListener onStartListener) {
        // Only null falls back to the resource text; an empty message is kept as it is.
        String text = message != null ? message : new BaseBindingResources().get("common_message_error");
        ErrorMessageDialog dialog = ErrorMessageDialog.newInstance(text, onStartListener);
        dialog.setOnDismissListener(dismissListener);
        navigator.showErrorDialog(dialog);
    }
}
