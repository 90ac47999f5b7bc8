/*
 * Persists the last known coordinates and the GPS setting in AppPreferences, with fallback
 * coordinates taken from MobileAppModel's cached start data. Until saveLocation has run,
 * getLatitude and getLongitude return those defaults.
 */
package com.dorritor.ja.catalogue.features.geolocation;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

public class GeolocationStorage {
    private final AppPreferences preferences;

    public GeolocationStorage(@NonNull AppPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Read on every call rather than cached, so it follows whatever the cached start data holds at
     * that moment.
     */
    public float getDefaultLatitude() {
        return MobileAppModel
                .getInstance()
                .getCachedStart()
                .getFloat("location_default_latitude");
    }

    public float getDefaultLongitude() {
        return MobileAppModel
                .getInstance()
                .getCachedStart()
                .getFloat("location_default_longitude");
    }

    public float getLatitude() {
        return preferences.getFloat("geolocation.latitude", getDefaultLatitude());
    }

    public float getLongitude() {
        return preferences.getFloat("geolocation.longitude", getDefaultLongitude());
    }

    /**
     * Both coordinates are written in one edit, so they are stored as a pair.
     */
    public void saveLocation(float latitude, float longitude) {
        preferences.edit()
                .putFloat("geolocation.latitude", latitude)
                .putFloat("geolocation.longitude", longitude)
                .apply();
    }

    /**
     * Writes the key that GeolocationController.isGpsEnabled reads.
     */
    public void saveGpsEnabled(boolean enabled) {
        preferences.edit()
                .putBoolean("settings.gps_enabled", enabled)
                .apply();
    }
}
