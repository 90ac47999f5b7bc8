/*
 * Handles the account response during startup image prefetching. A success starts a background
 * barcode-version check, and both success and failure count down the latch shared with
 * PrefetchTask, so its wait for twelve answers can end.
 */
package com.dorritor.ja.catalogue.startup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.account.Account;

import java.util.concurrent.CountDownLatch;

class AccountPrefetchCallback
        implements ApiCallback<Account> {
    final PrefetchTask task;
    final CountDownLatch latch;

    AccountPrefetchCallback(final PrefetchTask task, final CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void onFailure(final int httpResponseCode, @Nullable final Account data) {
        latch.countDown();
    }

    @Override
    public void onSuccess(@NonNull final Account response) {
        // The thread starts before the count-down, so the latch can open while the barcode check
        // is still running.
        new MemberBarcodeThread(this).start();
        latch.countDown();
    }
}
