/*
 * Builds a toast-like message as an AlertDialog holding one TextView, which closes after a timed
 * delay or when tapped. Callers create it with makeToast, may chain setOnDismissListener, and then
 * call show.
 */
package com.dorritor.ja.catalogue.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dorritor.de2.catalogue.R;

public class ToastHelper {
    /**
     * Maps the Toast length constants to milliseconds: LENGTH_LONG to 4000 and LENGTH_SHORT to
     * 2000.
     */
    private static final SparseArray<Long> durations = new SparseArray<Long>() {
        {
            put(Toast.LENGTH_LONG,4000L);
            put(Toast.LENGTH_SHORT,2000L);
        }
    };
    private AlertDialog dialog;
    public static @NonNull ToastHelper makeToast(@NonNull final Context context, @NonNull String message, int duration) {
        // Any other duration value falls back to 2000 ms.
        final long displayMillis = durations.get(duration,2000L);
        // The inflated layout must have a TextView as its root for this cast.
        TextView textView = (TextView) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_common, null);
        textView.setText(message);
        final ToastHelper toast = new ToastHelper();
        toast.dialog = new AlertDialog.Builder(context).setView(textView).create();
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.dialog.dismiss();
            }
        });
        toast.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The timer starts when the dialog appears, not when it is built, and runs on the
                // main thread. For example, LENGTH_LONG dismisses the dialog 4000 ms after it
                // appears.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, displayMillis);
            }
        });
        return toast;
    }

    public ToastHelper setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        // The listener fires for both ways of closing, the tap and the timed dismiss.
        dialog.setOnDismissListener(listener);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
