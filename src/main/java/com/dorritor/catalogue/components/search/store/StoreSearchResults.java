/*
 * Holds an array of store search results and makes it Parcelable by writing the store count
 * followed by each store as a Serializable, which the Parcel constructor reads back in the same
 * order. copy() runs this round trip through a temporary Parcel to build a new instance. getItem
 * wraps one store in a StoreSearchItem, which parses the store's latitude and longitude text into
 * a LatLng.
 */
package com.dorritor.catalogue.components.search.store;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.dorritor.ja.catalogue.models.api.store.StoreList;

public class StoreSearchResults implements Parcelable {

    /**
     * The no-argument constructor starts with an empty array; the array constructor stores
     * whatever it is given, including null.
     */
    private StoreList.Result.Store[] stores;

    public StoreSearchResults() {
        stores = new StoreList.Result.Store[0];
    }

    public StoreSearchResults(StoreList.Result.Store[] stores) {
        this.stores = stores;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null array is written as count 0, so it reads back as an empty array.
        if (stores == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(stores.length);
        }
        if (stores != null) {
            for (StoreList.Result.Store store : stores) {
                parcel.writeSerializable(store);
            }
        }
    }

    public static final Parcelable.Creator<StoreSearchResults> CREATOR
            = new Parcelable.Creator<StoreSearchResults>() {
        public StoreSearchResults createFromParcel(Parcel in) {
            return new StoreSearchResults(in);
        }

        public StoreSearchResults[] newArray(int size) {
            return new StoreSearchResults[size];
        }
    };

    /**
     * Reads the count first and then that many stores; for example, a written count of 2 gives an
     * array of length 2 filled by two readSerializable calls.
     */
    protected StoreSearchResults(Parcel in) {
        stores = new StoreList.Result.Store[in.readInt()];
        for (int i = 0; i < stores.length; i++) {
            stores[i] = (StoreList.Result.Store) in.readSerializable();
        }
    }

    public StoreSearchResults copy() {
        Parcel p = Parcel.obtain();
        try {
            writeToParcel(p, 0);
            // Rewinding to position 0 is needed because writing leaves the position at the end of
            // the data.
            p.setDataPosition(0);
            return CREATOR.createFromParcel(p);
        } finally {
            // Recycling in finally returns the Parcel to the pool even if reading throws.
            p.recycle();
        }
    }

    public StoreSearchItem getItem(int position) {
        // Out-of-range positions give null instead of an exception, and each call creates a new
        // wrapper object.
        if (position < 0 || position >= stores.length) {
            return null;
        } else {
            return new StoreSearchItem(stores[position]);
        }
    }

    public int getCount() {
        return stores.length;
    }

    public static class StoreSearchItem {

        private final StoreList.Result.Store store;

        public StoreSearchItem(StoreList.Result.Store store) {
            this.store = store;
        }

        public StoreList.Result.Store getStore() {
            return store;
        }

        /**
         * Returns null when lat or lon is missing or not a number. For example, "35.5" and
         * "139.7" give LatLng(35.5, 139.7).
         */
        @Nullable
        public LatLng getLatLng() {
            LatLng latLng;
            try {
                // A null lat or lon makes parseDouble throw NullPointerException, which is caught
                // along with format errors.
                double lat = Double.parseDouble(store.lat);
                double lng = Double.parseDouble(store.lon);
                latLng = new LatLng(lat, lng);
            } catch (NumberFormatException | NullPointerException ne) {
                return null;
            }
            return latLng;
        }
    }
}
