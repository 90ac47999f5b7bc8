/*
 * A background thread that waits on the progress dialog's monitor until the dialog reports itself
 * attached, then posts a DismissRunnable to the main looper so the dismissal happens on the UI
 * thread. Interrupts are swallowed, and waiting resumes.
 */
package com.dorritor.catalogue.presentation;

import android.os.Handler;
import android.os.Looper;

import com.dorritor.ja.catalogue.dialogs.ProgressDialog;

class DismissThread extends Thread {
    final ProgressDialog dialog;

    DismissThread(TransitionManager controller, ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        synchronized (dialog) {
            while (!dialog.isAttached()) {
                try {
                    dialog.wait();
                } catch (InterruptedException e) {}
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new DismissRunnable(this));
        }
    }

}
