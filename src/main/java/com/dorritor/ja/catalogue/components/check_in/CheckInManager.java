/*
 * Holds the single app-wide checked-in store in a volatile field of an eagerly created singleton,
 * so a check-in or check-out on one thread is seen by readers on other threads.
 */
package com.dorritor.ja.catalogue.components.check_in;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The app-wide checked-in store: the physical store the user declared being in. Kept in memory
 * only; the check-in screen re-asserts it after the process was lost.
 */
public class CheckInManager {

    private static final CheckInManager INSTANCE = new CheckInManager();

    @Nullable
    private volatile CheckInStore mStore;

    private CheckInManager() {
    }

    @NonNull
    public static CheckInManager getInstance() {
        return INSTANCE;
    }

    public void checkIn(@NonNull CheckInStore store) {
        mStore = store;
    }

    public void checkOut() {
        mStore = null;
    }

    /**
     * isCheckedIn and getCheckedInStore each read the field separately. A caller needing the store
     * should call getCheckedInStore once and test the result for null.
     */
    public boolean isCheckedIn() {
        return mStore != null;
    }

    @Nullable
    public CheckInStore getCheckedInStore() {
        return mStore;
    }
}
