/*
 * Runs on its own thread and sends the stored failed transactions one by one through
 * CouponModel.useCoupon. The busy flag, guarded by lock, keeps sends from overlapping. resendNext
 * waits while it is set, and ResendCallback clears it and calls notifyAll when the server answers.
 * Only a successful answer writes a result back through CouponDataRO.setTransactionResult.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.coupon.CouponModel;
import com.dorritor.ja.catalogue.models.api.coupon.UseStatus;

import java.util.List;

/**
 * 送信に失敗したクーポン利用をテーブルからすべて取得し、1件ずつ再送する。
 */
public class CouponUsageTransferTask extends Thread {

    private final Object lock = new Object();
    private List<CouponDataRO.Transaction> pending;
    private boolean busy;

    private void resendNext() {

        // The transaction leaves the list before the wait, so each call shrinks the list that run
        // loops over.
        final CouponDataRO.Transaction tobeRemoved = pending.remove(0);

        // 前の再送が終わるまで待つ
        synchronized (lock) {
            while (busy) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // On interrupt the removed transaction is not sent, and the flag is set again
                    // so the run loop stops.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        // Set before the call, so the next resendNext blocks until this send's callback clears it.
        busy = true;
        CouponModel.getInstance()
                .useCoupon(tobeRemoved.couponId, "store", tobeRemoved.usageInfo, new ResendCallback(tobeRemoved));

        Logger.logVerbose("CouponUsageTransferTask", String.format("Trying to resend, %s", tobeRemoved.id));
    }

    @Override
    public void run() {
        pending = CouponDataRO.findFailedTransactions();
        Logger.logVerbose("CouponUsageTransferTask", "Start working");
        // Thread.interrupted clears the flag that resendNext sets again on interrupt, which ends
        // the loop. The loop also ends once the last send has started, without waiting for its
        // callback.
        while (!Thread.interrupted() && !pending.isEmpty()) {
            resendNext();
        }
        Logger.logVerbose("CouponUsageTransferTask", "Task was finished");
    }

    private class ResendCallback implements ApiCallback<UseStatus> {

        private final CouponDataRO.Transaction transaction;

        ResendCallback(CouponDataRO.Transaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public void onFailure(final int code, @Nullable final UseStatus data) {
            // onFailure only releases the wait and leaves the transaction's stored result
            // unchanged.
            synchronized (lock) {
                busy = false;
                lock.notifyAll();
            }
            Logger.logVerbose("CouponUsageTransferTask", String.format("Resend failed, %s", transaction.id));
        }

        @Override
        public void onSuccess(@NonNull final UseStatus data) {
            CouponDataRO.setTransactionResult(transaction.id, true);

            synchronized (lock) {
                busy = false;
                lock.notifyAll();
            }

            Logger.logVerbose("CouponUsageTransferTask", String.format("Resend succeeded, %s", transaction.id));
        }
    }
}
