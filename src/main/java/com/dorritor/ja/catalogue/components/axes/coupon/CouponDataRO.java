/*
 * Persists coupon-use transactions as one JSON array under a single key of a private
 * SharedPreferences file. Every operation reads the whole array, changes it in memory and writes
 * it all back. The methods that do this are static synchronized on the class, so these
 * read-modify-write cycles do not interleave within the process. A use enters through
 * addTransaction with no result, gets its outcome from setTransactionResult, and failed uses are
 * read back with findFailedTransactions.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The local table of coupon-use transactions: each use is recorded with its result, and the failed
 * ones are resent by CouponUsageTransferTask. Kept in a private preference file as JSON.
 */
public class CouponDataRO {

    private static final String FILE = "coupon_transactions";
    private static final String KEY = "transactions";

    /** One use of a coupon. succeeded is null while the send has no result yet. */
    public static class Transaction {
        public String id;
        public String couponId;
        public String usageInfo;
        public Boolean succeeded;
    }

    private CouponDataRO() {
    }

    /** Records a pending use and returns its transaction id. */
    @NonNull
    static synchronized String addTransaction(@Nullable String couponId, @Nullable String usageInfo) {
        final List<Transaction> all = load();
        final Transaction t = new Transaction();
        // A random UUID keeps ids distinct, so setTransactionResult can find this entry later. The
        // entry starts with succeeded null, which findFailedTransactions does not pick up.
        t.id = UUID.randomUUID().toString();
        t.couponId = couponId;
        t.usageInfo = usageInfo;
        all.add(t);
        store(all);
        return t.id;
    }

    /** A detached, mutable list of the transactions whose send failed. */
    @NonNull
    public static synchronized List<Transaction> findFailedTransactions() {
        final List<Transaction> failed = new ArrayList<>();
        for (Transaction t : load()) {
            // Boolean.FALSE.equals skips both successes and entries still null, so a use still
            // waiting for its result is not resent.
            if (Boolean.FALSE.equals(t.succeeded)) {
                failed.add(t);
            }
        }
        return failed;
    }

    /**
     * Sets the result on every entry whose id matches. An unknown or null id changes nothing but
     * still rewrites the stored array.
     */
    public static synchronized void setTransactionResult(@Nullable String transactionId, boolean succeeded) {
        final List<Transaction> all = load();
        for (Transaction t : all) {
            if (t.id != null && t.id.equals(transactionId)) {
                t.succeeded = succeeded;
            }
        }
        store(all);
    }

    @NonNull
    private static List<Transaction> load() {
        final String json = prefs().getString(KEY, null);
        // Parsing into an ArrayList keeps the returned list mutable for addTransaction.
        final List<Transaction> list = json == null ? null
                : new Gson().<List<Transaction>>fromJson(json, new TypeToken<ArrayList<Transaction>>() {}.getType());
        // An absent key, or JSON that Gson turns into null, gives an empty list, so callers always
        // get a list.
        return list != null ? list : new ArrayList<Transaction>();
    }

    private static void store(@NonNull List<Transaction> all) {
        // apply() writes to disk in the background, but the in-memory preference value is updated
        // at once, so the next load in this process sees the change.
        prefs().edit().putString(KEY, new Gson().toJson(all)).apply();
    }

    @NonNull
    private static SharedPreferences prefs() {
        return MainApplication.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
