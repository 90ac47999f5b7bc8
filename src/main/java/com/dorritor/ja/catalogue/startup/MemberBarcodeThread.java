package com.dorritor.ja.catalogue.startup;

import com.dorritor.ja.catalogue.components.member_id.MemberIdView;

/**
 * If a barcode is cached for the current access token and member id, records the current barcode
 * version. Runs off the callback thread.
 */
class MemberBarcodeThread
        extends Thread {
    final com.dorritor.ja.catalogue.startup.AccountPrefetchCallback callback;

    MemberBarcodeThread(com.dorritor.ja.catalogue.startup.AccountPrefetchCallback x) {
        super();
        callback = x;
    }

    @Override
    public void run() {
        if (MemberIdView.hasCachedBarcode(callback.task.prefs.getAccessToken(), String.valueOf(callback.task.prefs.getMemberId()))) {
            MemberIdView.saveBarcodeVersion(callback.task.manager.getContext(), MemberIdView.getCurrentStartMemberBarcodeVersion());
        }
    }
}
