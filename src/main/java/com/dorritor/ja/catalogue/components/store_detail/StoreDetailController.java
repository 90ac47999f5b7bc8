/*
 * Holds the state of one store detail screen (store number, loaded details, scroll offset and
 * favorite flag) and wires buttons and a scroll view to actions on that state. setStoreNo must
 * come first, because loading, favorites and analytics page names all read mStoreNo.
 * getStoreDetail fills mStoreDetailData asynchronously, and the phone, recruit and route click
 * handlers read it only when clicked. A favorite toggle calls the collection API and then re-reads
 * the store summary to set mIsFavorite and report it through FavoriteListener.
 */
package com.dorritor.ja.catalogue.components.store_detail;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.Config;
import com.dorritor.catalogue.Constants;
import com.dorritor.ja.catalogue.components.common.DisplayUtils;
import com.dorritor.ja.catalogue.components.common.view.CommonScrollView;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.dialogs.DialogHelper;
import com.dorritor.ja.catalogue.features.geolocation.GeolocationController;
import com.dorritor.ja.catalogue.helper.map.MapLauncher;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.collection.CollectionApiStatus;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.collection.Summary;
import com.dorritor.ja.catalogue.models.api.store.StoreDetailRequest;
import com.dorritor.ja.catalogue.models.api.store.StoreDetails;
import com.dorritor.ja.catalogue.models.api.store.StoreModel;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.dorritor.catalogue.presentation.TransitionManager;

import java.io.Serializable;

public class StoreDetailController implements Serializable {

    /**
     * Stays null until a successful getStoreDetail call returns at least one result.
     */
    @Nullable
    private StoreDetailData mStoreDetailData;
    /**
     * Must be a decimal integer string, since getStoreDetail parses it with Integer.parseInt,
     * which throws on anything else; it is also compared as a string against summary ids.
     */
    @NonNull
    private String mStoreNo;

    /**
     * Last vertical offset seen by the scroll listener; it is reapplied each time a scroll view is
     * attached.
     */
    private int mScrollY;
    /**
     * Holds the outcome of the last summary read, false until one succeeds, and decides whether
     * toggleFavorite deletes or creates.
     */
    private boolean mIsFavorite;

    // Interfaces

    public interface StoreDetailLoadedListener {
        /**
         * Fires only after the detail data has been stored, so getStoreDetailData is non-null
         * inside it.
         */
        void onLoaded();
    }

    public interface FavoriteListener {
        /**
         * Receives the state freshly read from the server summary, not a locally flipped value.
         */
        void onFavoriteChecked(boolean isFavorite);
    }

    // Methods

    public void getStoreDetail(@NonNull final StoreDetailLoadedListener listener) {
        StoreDetailRequest request = new StoreDetailRequest();
        request.storeNo = Integer.parseInt(mStoreNo);
        String lang = Config.getInstance().getLanguage();
        String country = Config.getInstance().getCountryIso();
        // For Constants.countryBe the language starts as Local and becomes English when the app
        // language is langFr: countryBe plus langFr gives English, countryBe plus any other
        // language gives Local. Countries matching neither branch keep the request's default
        // language.
        if( country.equals(Constants.countryBe)) {
            request.language = StoreDetailRequest.StoreLanguage.Local;
            if( lang.equals(Constants.langFr)) {
                request.language = StoreDetailRequest.StoreLanguage.English;
            }
        }
        else if( country.equals(Constants.langNlBe)) {
            request.language = StoreDetailRequest.StoreLanguage.English;
        }
        StoreModel.getInstance().getStoreDetails(request, new ApiCallback<StoreDetails>() {

            @Override
            public void onSuccess(@NonNull StoreDetails result) {
                StoreDetails.Result[] data = result.result;
                // An empty result array ends here, so the listener is never called and any earlier
                // data is kept.
                if (data.length == 0) {
                    return;
                }

                // Only the first result is used; any others are ignored.
                mStoreDetailData = new StoreDetailData(data[0]);

                listener.onLoaded();
            }

            @Override
            public void onError(int code, @Nullable StoreDetails result) {
                // Nothing todo
            }
        });
    }

    @Nullable
    public StoreDetailData getStoreDetailData() {
        return mStoreDetailData;
    }

    /**
     * The details are read when the button is clicked, so a click before loading finishes, or with
     * an empty phone, does nothing. Otherwise a confirm dialog opens, and confirming opens the
     * dialer.
     */
    public void setOnCallPhoneButtonClickListener(@NonNull Button button, @NonNull final TransitionManager host) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final StoreDetailData storeDetailData = getStoreDetailData();

                if (storeDetailData != null && !TextUtils.isEmpty(storeDetailData.getPhone())) {
                    String message = String.format(new BaseBindingResources().store_detail_confirm_phone_call, storeDetailData.getPhone());

                    DialogHelper.DismissListener listener = new DialogHelper.DismissListener() {
                        @Override
                        public void onDismiss(int which) {
                            // Only which == 1 continues to the dialer; any other dismiss value
                            // does nothing.
                            if (which != 1) {
                                return;
                            }
                            // ACTION_DIAL opens the dialer with the number filled in; it does not
                            // place the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mStoreDetailData.getPhone()));
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's
                            // context is not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.getContext().startActivity(intent);
                        }
                    };

                    DialogHelper.openDialog(
                            host,
                            message,
                            new BaseBindingResources().message_ok,
                            new BaseBindingResources().message_cancel,
                            listener);
                }
            }
        });
    }

    public void setOnFavoriteButtonClickListener(@NonNull Button button, @NonNull final FavoriteListener listener) {
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleFavorite(listener);
            }
        });
    }

    /**
     * Records a tap under a page name built from the store number ("123" gives
     * "/store_detail/123/"), then routes the regional recruit link through the transition manager.
     * It expects the details to be loaded before the click.
     */
    public void setOnRecruitRegionalButtonClickListener(@NonNull Button button, @NonNull final TransitionManager transitionManager) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pageName = String.format("/store_detail/%s/", mStoreNo);
                new GoogleAnalyticsTracker().trackTap("local_employee_wanted", pageName, false);

                Uri uri = new WebSchemeHandler.UrlBuilder(mStoreDetailData.getRecruitLinkRegional()).build();
                transitionManager.handleUri(uri);
            }
        });
    }

    /**
     * Same flow as the regional recruit button, but with the "store_staff_wanted" label and the
     * regular recruit link.
     */
    public void setOnRecruitRegularButtonClickListener(@NonNull Button button, @NonNull final TransitionManager transitionManager) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pageName = String.format("/store_detail/%s/", mStoreNo);
                new GoogleAnalyticsTracker().trackTap("store_staff_wanted", pageName, false);

                Uri uri = new WebSchemeHandler.UrlBuilder(mStoreDetailData.getRecruitLink()).build();
                transitionManager.handleUri(uri);
            }
        });
    }

    /**
     * The listener only records the top offset. The scrollTo call then puts a newly attached
     * scroll view back at the last recorded offset, which is 0 on the first attach.
     */
    public void setOnScrollChangeListener(@NonNull CommonScrollView scrollView) {
        scrollView.setOnScrollChangeListener(new CommonScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(@NonNull CommonScrollView scrollView, int left, int top, int oldLeft, int oldTop) {
                mScrollY = top;
            }
        });
        scrollView.scrollTo(0, mScrollY);
    }

    /**
     * All the checks and the dialog are in NavigateClickListener, which runs them at click time.
     */
    public void setOnSeeRouteButtonClickListener(@NonNull Button button, @NonNull TransitionManager transitionManager, LocationPermission locationHelper) {
        button.setOnClickListener(new NavigateClickListener(locationHelper, transitionManager));
    }

    public void setStoreNo(@NonNull String storeNo) {
        mStoreNo = storeNo;
    }

    /**
     * The call is chosen from the cached flag: true deletes the favorite and false creates it. On
     * success the flag is not flipped; turnOnIfStoreIsFavorite reloads it from the server. On
     * failure nothing is reported and mIsFavorite is unchanged.
     */
    public void toggleFavorite(@NonNull final FavoriteListener listener) {
        ApiCallback<CollectionApiStatus> callback = new ApiCallback<CollectionApiStatus>() {

            @Override
            public void onSuccess(@NonNull CollectionApiStatus result) {
                turnOnIfStoreIsFavorite(listener);
            }

            @Override
            public void onError(int code, @Nullable CollectionApiStatus result) {
                // Nothing todo
            }
        };

        if (mIsFavorite) {
            CollectionModel.getInstance().deleteFavoriteStore(mStoreNo, callback);
        } else {
            CollectionModel.getInstance().createFavoriteStore(mStoreNo, callback);
        }
    }

    /**
     * Resets the flag, then scans the summary's store ids for an exact string match with mStoreNo,
     * stopping at the first hit. For mStoreNo "42" and ids ["7", "42"] the flag becomes true. A
     * null store array gives false. On error the listener is not called.
     */
    public void turnOnIfStoreIsFavorite(@NonNull final FavoriteListener listener) {
        CollectionModel.getInstance().readSummary(CollectionModel.SummaryType.STORE, new ApiCallback<Summary>() {
            @Override
            public void onSuccess(@NonNull Summary result) {
                mIsFavorite = false;

                Summary.Store store[] = result.store;
                if (store != null) {
                    for (Summary.Store s : store) {
                        if (mStoreNo.equals(s.Id)) {
                            mIsFavorite = true;
                            break;
                        }
                    }
                }

                listener.onFavoriteChecked(mIsFavorite);
            }

            @Override
            public void onError(int code, @Nullable Summary result) {
                // Nothing todo
            }
        });
    }

    /**
     * Click handler for the route button. It checks that the details and the store name are loaded
     * and that the store has coordinates, and returns silently if any of these is missing. It then
     * picks between a directions prompt and a store-location prompt.
     */
    private class NavigateClickListener implements View.OnClickListener {
        final LocationPermission locationPermission;
        final TransitionManager transitionManager;

        NavigateClickListener(LocationPermission locationPermission, TransitionManager transitionManager) {
            this.locationPermission = locationPermission;
            this.transitionManager = transitionManager;
        }

        @Override
        public void onClick(View view) {
            final StoreDetailData storeDetailData = getStoreDetailData();
            if (storeDetailData == null || storeDetailData.getStoreName() == null) {
                return;
            }

            final LatLng destination = storeDetailData.getLatLngNoFallback();
            if (destination == null) {
                return;
            }

            // All three conditions must hold for current-location directions; if any one fails,
            // the fallback is a map centred on the store.
            boolean useCurrentLocation = GeolocationController.getInstance().isGpsEnabled()
                    && DisplayUtils.isLocationModeOn(view.getContext())
                    && locationPermission.isGranted();
            String message;

            if (useCurrentLocation) {
                message = String.format(new BaseBindingResources().store_detail_confirm_navigate, storeDetailData.getStoreName());
            } else {
                // The store name fills both placeholders of this format string.
                message = String.format(
                        new BaseBindingResources().store_detail_confirm_store_location_android,
                        storeDetailData.getStoreName(),
                        storeDetailData.getStoreName());
            }

            // Replaces every single quote with a double quote; a single quote has no special
            // meaning in the regex, so it is matched literally.
            message = message.replaceAll("'", "\"");
            NavigateDialogListener listener = new NavigateDialogListener(useCurrentLocation, destination, storeDetailData);

            DialogHelper.openDialog(
                    transitionManager,
                    message,
                    new BaseBindingResources().message_ok,
                    new BaseBindingResources().message_cancel,
                    listener);
        }

        /**
         * Keeps the choice and the coordinates made at click time, so GPS or permission changes
         * before the dialog is confirmed are not re-checked.
         */
        private class NavigateDialogListener implements DialogHelper.DismissListener {
            final boolean useCurrentLocation;
            final LatLng destination;
            final StoreDetailData storeDetail;

            NavigateDialogListener(boolean useCurrentLocation, LatLng destination, StoreDetailData storeDetail) {
                this.useCurrentLocation = useCurrentLocation;
                this.destination = destination;
                this.storeDetail = storeDetail;
            }

            @Override
            public void onDismiss(int which) {
                // Only which == 1 continues; any other dismissal does nothing.
                if (which != 1) {
                    return;
                }
                if (useCurrentLocation) {
                    // Asks for a cached location; when it arrives, LocationReceiver opens
                    // directions from that point to the store.
                    GeolocationController.getInstance().requestLocation(new LocationReceiver(), GeolocationController.LocationMode.CACHED_LOCATION);
                } else {
                    // Without current location, the map is shown at the store, labelled with its
                    // name.
                    MapLauncher.launchMap(transitionManager, destination, storeDetail.getStoreName());
                }
            }

            /**
             * Turns the reported latitude and longitude into the start point for directions,
             * whatever location source is reported.
             */
            private class LocationReceiver implements GeolocationController.ResultCallback {
                @Override
                public void onResult(double latitude, double longitude, @NonNull GeolocationController.LocationSource locationSource) {
                    MapLauncher.launchDirections(transitionManager, destination, new LatLng(latitude, longitude));
                }
            }
        }
    }
}
