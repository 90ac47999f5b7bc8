/*
 * Runs on the main thread and dismisses the progress dialog held by a DismissThread if it is still
 * added, ignoring an IllegalStateException from the dismissal.
 */
package com.dorritor.catalogue.presentation;

class DismissRunnable implements Runnable {

    final private DismissThread thread;


    DismissRunnable(DismissThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (thread.dialog.isAdded()) {
            try {
                thread.dialog.dismiss();
            } catch (IllegalStateException e) {
            }
        }
    }
}
