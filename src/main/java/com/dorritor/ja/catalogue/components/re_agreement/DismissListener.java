/*
 * Closes the re-agreement screen when the unlink success toast is dismissed, reaching the activity
 * through the callback's click listener.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
    final UnlinkCallback unlinkCallback;

    DismissListener(UnlinkCallback unlinkCallback) {
        this.unlinkCallback = unlinkCallback;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        unlinkCallback.clickListener.activity.finish();
    }
}
