/*
 * Shows a list of store records as tiles and opens a screen for whichever tile is tapped.
 * onCreateViewHolder inflates a data-binding layout and stores the binding as the root view's tag,
 * and bind reads it back from there, so the two must stay paired. bind fills in the store name,
 * today's hours, the optional holiday and open_hours lines, the joined category labels and, if
 * enabled, a distance string whose units come from the config's display type. Each holder
 * remembers the last store it bound, and the click listener, set once per holder, builds an
 * app-scheme URI for that store and hands it to the TransitionManager.
 */
package com.dorritor.catalogue.components.search.store;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.Config;
import com.dorritor.ja.catalogue.components.check_in.CheckInStore;
import com.dorritor.ja.catalogue.databinding.ViewStoreTileBinding;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.api.store.StoreList;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.catalogue.presentation.TransitionManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.StoreViewHolder> {

    private LayoutInflater inflater;
    private List<StoreList.Result.Store> stores;
    private TransitionManager itemClickListener;
    private boolean showDistance;
    private boolean inventoryMode;

    /**
     * The list is kept as the same object that was passed in, not a copy, so getItemCount and
     * onBindViewHolder see any change made to that list later.
     */
    public StoreAdapter(@NonNull LayoutInflater inflater, @NonNull List<StoreList.Result.Store> locations,
                        boolean showDistance, @NonNull TransitionManager itemClickListener, @NonNull LatLng point,
                        boolean inventoryMode) {
        this.inflater = inflater;
        this.stores = locations;
        this.showDistance = showDistance;
        this.itemClickListener = itemClickListener;
        this.inventoryMode = inventoryMode;
    }

    private String formatFeet(double distanceKm) {
        // Multiplying km by 100 and dividing by 0.3048 gives tens of feet, and rounding then
        // multiplying by 10 gives feet to the nearest 10; for example 0.2 km gives 65.6, then 66,
        // then "660 ft".
        int distanceFeet = (int) Math.round(distanceKm * 100 / 0.3048) * 10;
        // The caller picks feet only below 1000 ft, but rounding can still reach 1000: 0.3036 km
        // is about 996 ft and gives 99.6, then 100, then 1000, which is shown as 990.
        if (distanceFeet >= 1000) { // prevent 1000 or more
            distanceFeet = 990;
        }
        return String.format(Config.getInstance().getLocale(), "%d%s", distanceFeet, " ft");
    }

    private String formatMiles(double distanceKm) {
        // Converts km to miles with one decimal, so 3.2 km is 1.988 mi and prints as "2.0 mi"; the
        // decimal mark follows the configured locale.
        return String.format(Config.getInstance().getLocale(), "%.1f%s", (float) (distanceKm / 1.609344), " mi");
    }

    private String formatKilometers(double distanceKm) {
        return String.format(Config.getInstance().getLocale(), "%.1f%s", distanceKm, " km");
    }

    private String formatYards(double distanceKm) {
        // Gives yards to the nearest 10 in the same way as formatFeet; 0.5 km gives 54.68, then
        // 55, then "550 yd". There is no cap here because the caller uses yards for anything under
        // one mile.
        int distanceYards = (int) Math.round(distanceKm * 100 / 0.9144) * 10;
        return String.format(Config.getInstance().getLocale(), "%d%s", distanceYards, " yd");
    }

    private String formatMeters(double distanceKm) {
        // Whole meters, rounded: 0.4567 km gives "457 m".
        long meters = Math.round(distanceKm * 1000);
        return String.format(Config.getInstance().getLocale(), "%d%s", meters, " m");
    }

    @NonNull
    private String formatDistance(@NonNull StoreList.Result.Store store) {
        String distanceStr = store.distance;
        double distanceKm;
        if (TextUtils.isEmpty(distanceStr)) {
            return "-";
        }
        try {
            distanceKm = Double.parseDouble(distanceStr);
        } catch (NumberFormatException e) {
            return "-";
        }
        switch (Config.getInstance().getDistanceDisplayType()) {
            default: // meters under 1 km, kilometers otherwise
                return distanceKm < 1.0
                        ? formatMeters(distanceKm)
                        : formatKilometers(distanceKm);
            case 2: // feet and miles
                // km / 1.609344 * 5280 is the distance in feet: 0.3 km is about 984 ft and shows
                // in feet, while 0.31 km is about 1017 ft and shows as "0.2 mi".
                return (float) (distanceKm / 1.609344 * 5280.0) < 1000.0F // distance under 1000 feet
                        ? formatFeet(distanceKm)
                        : formatMiles(distanceKm);
            case 3: // yards and miles
                // 1.5 km is about 0.93 mi, so it shows as yards ("1640 yd"); 2 km is about 1.24 mi
                // and shows as "1.2 mi".
                float distanceMiles = (float) (distanceKm / 1.609344);
                return distanceMiles < 1 // distance under 1 mile
                        ? formatYards(distanceKm)
                        : formatMiles(distanceKm);
        }
    }

    @Nullable
    private String getHolidayHours(@NonNull StoreList.Result.Store store) {
        String openTime = store.hol_open_at;
        String closeTime = store.hol_close_at;
        return StoreSearchController.openTimeFormatterForHolidays(openTime, closeTime);
    }

    @NonNull
    private String getTodayOpenHours(@NonNull StoreList.Result.Store store) {
        Calendar calendar = Calendar.getInstance();
        Date today = new Date();
        calendar.setTime(today);
        int todayWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String openTime = null;
        String closeTime = null;
        switch (todayWeek) {
            case Calendar.SUNDAY: // SUNDAY = 1
                openTime = store.sun_open_at;
                closeTime = store.sun_close_at;
                break;
            case Calendar.MONDAY: // MONDAY = 2
                openTime = store.mon_open_at;
                closeTime = store.mon_close_at;
                break;
            case Calendar.TUESDAY: // TUESDAY = 3
                openTime = store.tue_open_at;
                closeTime = store.tue_close_at;
                break;
            case Calendar.WEDNESDAY: // WEDNESDAY = 4
                openTime = store.wed_open_at;
                closeTime = store.wed_close_at;
                break;
            case Calendar.THURSDAY: // THURSDAY = 5
                openTime = store.thu_open_at;
                closeTime = store.thu_close_at;
                break;
            case Calendar.FRIDAY: // FRIDAY = 6
                openTime = store.fri_open_at;
                closeTime = store.fri_close_at;
                break;
            case Calendar.SATURDAY: // SATURDAY = 7
                openTime = store.sat_open_at;
                closeTime = store.sat_close_at;
                break;
        }
        String open = StoreSearchController.openTimeFormatter(openTime, closeTime);
        return open == null ? "" : open;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so onBindViewHolder is never reached and never indexes
        // into it.
        return stores == null ? 0 : stores.size();
    }

    @Override
    public void onBindViewHolder(StoreViewHolder holder, int position) {
        holder.bind(stores.get(position));
    }

    @Override
    public StoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself. The tag set
        // just below is the only way bind gets the binding.
        ViewStoreTileBinding binding = DataBindingUtil.inflate(inflater, R.layout.view_store_tile, parent, false);
        View view = binding.getRoot();
        view.setTag(binding);
        return new StoreViewHolder(view);
    }

    class StoreViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        /**
         * Set on every bind, so the click listener set once in the constructor always acts on the
         * store currently shown in this tile.
         */
        private StoreList.Result.Store store;

        public StoreViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no cached start data there is no check-in flag to read, so the tap is
                    // ignored.
                    Start start = MobileAppModel.getInstance().getCachedStart();
                    if (start == null) {
                        return;
                    }
                    boolean isCheckInAvailable = start.getInt("store_checkin_available") == 1; // if 1, available

                    WebSchemeHandler.UrlBuilder builder;
                    if (inventoryMode) {
                        // Inventory モードの場合は無条件で在庫確認へ行く
                        builder = new WebSchemeHandler.UrlBuilder("catalogueapp://inventory");
                        CheckInStore.createFrom(store).addQueryTo(builder); // add query
                    } else if (! isCheckInAvailable) {
                        // Open Store Detail Page
                        builder = new WebSchemeHandler.UrlBuilder("catalogueapp://store_detail");
                        builder.appendIntParam("store_no", store.store_id);
                    } else {
                        // Open CheckIn Page
                        builder = new WebSchemeHandler.UrlBuilder("catalogueapp://checkin");
                        CheckInStore.createFrom(store).addQueryTo(builder); // add query
                    }
                    // Every branch adds transition=push before the URI is built.
                    builder.appendParam("transition", "push");
                    Uri uri = builder.build();
                    itemClickListener.handleUri(uri);
                }
            });
        }

        public void bind(@NonNull StoreList.Result.Store store) {
            this.store = store;
            ViewStoreTileBinding binding = (ViewStoreTileBinding) itemView.getTag();
            binding.storeNameText.setText(store.store_name.toString());
            String openHour = getTodayOpenHours(store);
            binding.todayOpenTimeText.setText(openHour);
            // hol_open_at/hol_close_atがある場合のみ表示
            String holidayHour = getHolidayHours(store);
            // Both null and "" count as "no holiday hours", and the line is set to GONE so it
            // takes up no space in the tile.
            if (!TextUtils.isEmpty(holidayHour)) {
                String holiday = new BaseBindingResources().store_search_service_time_holiday
                        + " " + holidayHour;
                binding.holidayOpenTimeText.setText(holiday);
                binding.holidayOpenTimeText.setVisibility(View.VISIBLE);
            } else {
                binding.holidayOpenTimeText.setVisibility(View.GONE);
            }
            // open_hoursがある場合、区分も表示
            if (store.open_hours != null
                    && !TextUtils.isEmpty(store.open_hours.toString())) {
                binding.openHoursText.setText(store.open_hours.toString());
                binding.openHoursText.setVisibility(View.VISIBLE);
            } else {
                binding.openHoursText.setVisibility(View.GONE);
            }
            if (store.category_label != null) {
                // Each label name is followed by the separator, then the last character is
                // removed; for example labels A and B with separator "/" give "A/B/" and then
                // "A/B". An empty label list leaves the text empty.
                StringBuilder flagsString = new StringBuilder();
                String flagSeparator = new BaseBindingResources().search_result_flag_separator;
                for (StoreList.Result.Store.CategoryLabel l : store.category_label) {
                    flagsString.append(l.name + flagSeparator);
                }
                if (flagsString.length() > 0) {
                    flagsString.deleteCharAt(flagsString.length() - 1); // 最後の1文字を消す
                }
                binding.categoryLabelText.setText(flagsString.toString());
            } else {
                // Cleared so a reused tile does not keep the previous store's labels.
                binding.categoryLabelText.setText("");
            }
            // When distances are off, distanceText is not written at all, so it keeps whatever the
            // layout or an earlier bind put there.
            if (showDistance) {
                binding.distanceText.setText(formatDistance(store));
            }
        }
    }
}
