/*
 * handleError turns an error into a message and queues a task that shows an ErrorMessageDialog.
 * showNext runs the head of the queue, and mShowing records that a dialog is open. Each dialog's
 * dismissal runs the caller's listener and then showNext(true) to open the next one. Every method
 * that touches the queue or the flag is synchronized on the handler.
 */
package com.dorritor.ja.catalogue.models.error_handler;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.dialogs.DialogHelper;
import com.dorritor.ja.catalogue.helpers.errors.ErrorResult;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows API errors as ErrorMessageDialogs, one at a time: errors that arrive while one is shown
 * wait in a queue until it is dismissed.
 */
public class ErrorMessageHandler {
    /**
     * Tasks wait here. mShowing is true from the moment a task runs until its dialog is dismissed.
     */
    private final Queue<Runnable> mQueue = new LinkedList<>();
    private boolean mShowing;

    private ErrorMessageHandler() {
    }

    @NonNull
    public static ErrorMessageHandler getInstance() {
        return MainApplication.getInstance().getSingleton(ErrorMessageHandler.class);
    }

    /**
     * Drops the errors not yet shown.
     */
    public synchronized void clearQueue() {
        // The dialog already open stays, and mShowing is unchanged; when it is dismissed, it finds
        // nothing queued.
        mQueue.clear();
    }

    /**
     * Queues the error; path (the screen it came from) is not used for the text. dismissListener
     * runs when its dialog is closed.
     */
    public synchronized <T> void handleError(@NonNull final TransitionManager navigator, @NonNull ErrorResult<T> errorResult,
                                             @Nullable String path, @Nullable final DialogHelper.DismissListener dismissListener) {
        // The text is fixed now, not when the dialog appears.
        final String message = buildMessage(errorResult.getErrorData());
        mQueue.add(() -> {
            ErrorMessageDialog dialog = ErrorMessageDialog.newInstance(message, null);
            dialog.setOnDismissListener(result -> {
                if (dismissListener != null) {
                    dismissListener.onDismiss(result);
                }
                // For example, A shows at once and B, arriving meanwhile, waits. Dismissing A runs
                // A's listener and then shows B; dismissing B finds an empty queue.
                showNext(true);
            });
            navigator.showErrorDialog(dialog);
        });
        // The new task runs straight away, under this same lock, only when no dialog is open.
        if (!mShowing) {
            showNext(false);
        }
    }

    private synchronized void showNext(boolean previousClosed) {
        if (previousClosed) {
            // The flag is cleared only on a dismissal. If the queue is then empty it stays false,
            // so the next error shows at once.
            mShowing = false;
        }
        Runnable next = mQueue.poll();
        if (next != null) {
            mShowing = true;
            next.run();
        }
    }

    /**
     * The body's own "message" when it has one, else the generic error text.
     */
    @NonNull
    private static String buildMessage(@Nullable Object body) {
        if (body != null) {
            try {
                // getField finds only public fields, inherited ones included. A missing or
                // non-public message, a non-String value or an empty string all fall back to the
                // generic text.
                Field field = body.getClass().getField("message");
                Object value = field.get(body);
                if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                    return (String) value;
                }
            } catch (NoSuchFieldException | IllegalAccessException ignore) {
            }
        }
        String text = new BaseBindingResources().get("common_message_error");
        // If the resource lookup gives null, the dialog shows an empty message.
        return text != null ? text : "";
    }
}
