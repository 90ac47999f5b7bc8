/*
 * Runs on its own thread after the account prefetch succeeds: if a barcode is cached for the
 * stored access token and member id, it saves the current start member barcode version.
 */
package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.components.member_id.MemberIdView;

class MemberBarcodeThread
        extends Thread {
    final AccountPrefetchCallback callback;

    MemberBarcodeThread(AccountPrefetchCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        // The member id is turned into a string to match the key that hasCachedBarcode takes.
        if (MemberIdView.hasCachedBarcode(callback.task.prefs.getAccessToken(), String.valueOf(callback.task.prefs.getMemberId()))) {
            MemberIdView.saveBarcodeVersion(callback.task.manager.getContext(), MemberIdView.getCurrentStartMemberBarcodeVersion());
        }
    }
}
