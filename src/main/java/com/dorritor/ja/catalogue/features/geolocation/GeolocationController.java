/*
 * Fetches a one-off device location through Google Play services and hands it to queued callbacks,
 * falling back to coordinates saved in GeolocationStorage. A single instance is obtained through
 * MainApplication, and init must run first because it supplies the context and storage.
 * requestLocation queues a callback and connects a GoogleApiClient, then onConnected acts on the
 * requested mode: CACHED_LOCATION reads the last known fix, UPDATE_LOCATION asks for one fresh fix
 * with a 10-second fallback to the last known fix, and DEFAULT only disconnects. Each fix obtained
 * is saved, and each delivery empties the callback queue. Separately, a GPS-provider registration
 * on LocationManager tells StateListeners when the provider is enabled or disabled.
 */
package com.dorritor.ja.catalogue.features.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.DisplayUtils;
import com.dorritor.ja.catalogue.components.common.Logger;

import java.util.ArrayList;
import java.util.List;

public class GeolocationController implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * The timeout runs on the main thread, and locationCallback removes it through this same
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by requestLocation and emptied by each delivery, so each queued callback fires at
     * most once.
     */
    private final List<ResultCallback> pendingCallbacks = new ArrayList<>();

    /**
     * When non-null, connectClient asks it for the client instead of building one with
     * LocationServices.API.
     */
    private ClientFactory clientFactory = null;
    /**
     * Read by onConnected and reset to DEFAULT there, so a later connection made without applyMode
     * only disconnects.
     */
    private LocationMode mode = LocationMode.DEFAULT;

    private GoogleApiClient apiClient;
    private GeolocationStorage storage;
    private LocationManager locationManager;

    private final List<StateListener> listeners = new ArrayList<>();

    private Context context;

    /**
     * Handles the single fresh fix: it saves the fix, cancels the fallback timeout so no second
     * delivery follows, delivers with source DEVICE, then disconnects.
     */
    private final com.google.android.gms.location.LocationListener locationCallback =
            new com.google.android.gms.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            storage.saveLocation((float) location.getLatitude(), (float) location.getLongitude());
            mainHandler.removeCallbacks(timeoutRunnable);
            deliverLocation(location, LocationSource.DEVICE);
            disconnectClient();
        }
    };

    /**
     * Runs 10 seconds after an UPDATE_LOCATION connection if no fix has cancelled it, falling back
     * to the last known location.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLastLocation();
        }
    };

    private final LocationRequest locationRequest = new LocationRequest();

    private void disconnectClient() {
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.disconnect();
        }
    }

    /**
     * One update per request at balanced power accuracy, with 10 000 ms and 5 000 ms as the normal
     * and fastest intervals.
     */
    private GeolocationController() {
        locationRequest.setNumUpdates(1);
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Builds a fresh client, disconnecting any previous one, before connecting; the mode is stored
     * first so onConnected can read it.
     */
    private void applyMode(LocationMode mode) {
        this.mode = mode;
        connectClient(this.context);
        apiClient.connect();
    }

    public static GeolocationController getInstance() {
        return MainApplication.getInstance().getSingleton(GeolocationController.class);
    }

    private void ensureLocationManager() {
        // Created once; without a context from init it stays null and the GPS-provider
        // registration is skipped.
        if (locationManager != null || context == null) {
            return;
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void notifyAvailability(boolean enabled) {
        // Listeners are called in registration order, and one added twice is notified twice
        // because addListener does not check for duplicates.
        for (StateListener listener : listeners) {
            if (enabled) {
                listener.onAvailable();
            } else {
                listener.onUnavailable();
            }
        }
    }

    /**
     * With no connected client, lastLocation stays null and delivery falls back to stored
     * coordinates under LOCAL_STORAGE. Without either location permission it returns before
     * delivering or disconnecting, which leaves queued callbacks waiting.
     */
    private void requestLastLocation() {
        Location lastLocation = null;

        if (apiClient != null && apiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            lastLocation = LocationServices.FusedLocationApi
                    .getLastLocation(apiClient);
            if (lastLocation != null) {
                // Coordinates are narrowed to float, about seven significant digits, so a
                // longitude such as 139.6917 keeps roughly four to five decimal places.
                storage.saveLocation((float) lastLocation.getLatitude(), (float) lastLocation.getLongitude());
                Logger.logWarning("GeolocationController",
                        "lastLocation.getLatitude() " + lastLocation.getLatitude() + "lastLocation.getLongitude() " + lastLocation.getLongitude());
            }
        }

        deliverLocation(lastLocation, LocationSource.DEVICE_LAST_LOCATION);
        disconnectClient();
    }

    private void deliverResults(double latitude, double longitude, @NonNull LocationSource source) {
        for (ResultCallback callback : pendingCallbacks) {
            callback.onResult(latitude, longitude, source);
        }
        pendingCallbacks.clear();
    }

    /**
     * A null location replaces the requested source with LOCAL_STORAGE. The stored coordinates
     * themselves fall back to the cached start model's defaults when nothing was ever saved.
     */
    private void deliverLocation(Location location, @NonNull LocationSource source) {
        if (location == null) {
            deliverResults(storage.getLatitude(), storage.getLongitude(), LocationSource.LOCAL_STORAGE);
        } else {
            deliverResults(location.getLatitude(), location.getLongitude(), source);
        }
    }

    /**
     * Disconnects the current client first, so only the newest one stays live; this instance is
     * registered for both connection callbacks.
     */
    private void connectClient(Context context) {
        disconnectClient();

        if (clientFactory == null) {
            GoogleApiClient.Builder builder
                    = new GoogleApiClient.Builder(context);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();
        } else {
            apiClient = clientFactory.create(context, this, this);
        }
    }
    public interface ResultCallback {
        void onResult(double latitude, double longitude, @NonNull LocationSource source);
    }
    public interface StateListener {
        void onAvailable();
        void onUnavailable();
    }
    public interface ClientFactory {
        GoogleApiClient create(
                Context context,
                GoogleApiClient.ConnectionCallbacks connected,
                GoogleApiClient.OnConnectionFailedListener failed);
    }
    public enum LocationSource {
        LOCAL_STORAGE,
        DEVICE_LAST_LOCATION,
        DEVICE
    }

    public enum LocationMode {
        DEFAULT,
        CACHED_LOCATION,
        UPDATE_LOCATION
    }
    @Override
    public void onConnected(Bundle bundle) {
        if (mode == LocationMode.CACHED_LOCATION) {
            requestLastLocation();
        } else if (mode == LocationMode.UPDATE_LOCATION) {
            // The timeout is posted before the permission check, so it still fires when permission
            // is missing and reaches requestLastLocation's own check. That early return also skips
            // the reset of mode below.
            mainHandler.postDelayed(timeoutRunnable, 10000);

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    apiClient,
                    locationRequest,
                    locationCallback);
        } else {
            disconnectClient();
        }

        mode = LocationMode.DEFAULT;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        String message = null;
        // Only network loss and service disconnection are logged; other causes are ignored.
        if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
            message = "Connection lost.  Cause: Network Lost.";
        } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
            message = "Connection lost.  Reason: Service Disconnected";
        } else {
            return;
        }

        Logger.logWarning("GeolocationController", message);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection delivers the stored coordinates to every queued callback.
        deliverLocation(null, LocationSource.LOCAL_STORAGE);
    }

    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void requestLocation(@Nullable ResultCallback callback, LocationMode mode) {
        // A null callback still triggers a connection, and any fix found is then only saved.
        if (callback != null) {
            pendingCallbacks.add(callback);
        }

        connectClient(this.context);
        applyMode(mode);
    }

    public boolean isGpsEnabled() {
        // Reads the same key that GeolocationStorage.saveGpsEnabled writes, and is off when the
        // key is absent.
        return new AppPreferences(this.context).getBoolean("settings.gps_enabled", false);
    }

    /**
     * Example: with the setting off, the model's default coordinates are returned even if a device
     * fix was saved earlier.
     */
    public LatLng getCurrentLatLng() {
        if (!isGpsEnabled()) {
            return new LatLng(storage.getDefaultLatitude(), storage.getDefaultLongitude());
        }

        return new LatLng(storage.getLatitude(), storage.getLongitude());
    }

    /**
     * Context, storage and the location manager all come from here, so this must run before other
     * calls; it returns this for chaining.
     */
    public GeolocationController init(Context context) {
        this.context = context;

        storage = new GeolocationStorage(new AppPreferences(context));
        ensureLocationManager();

        return this;
    }

    /**
     * Registers for updates from the GPS provider.
     */
    public void startLocationUpdates() {
        if (platformListener == null || locationManager == null) {
            return;
        }

        // stopLocationUpdates also clears the listeners, so StateListeners must be added after
        // this call to hear availability changes.
        stopLocationUpdates();

        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The largest time and distance thresholds ask for as few fixes as possible, and
        // platformListener ignores fixes anyway; what this registration provides is the provider
        // enabled and disabled callbacks.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                Long.MAX_VALUE,
                Long.MAX_VALUE,
                platformListener);
    }

    /**
     * Removes the GPS provider updates and clears the state listeners.
     */
    public void stopLocationUpdates() {
        if (platformListener != null && locationManager != null) {
            locationManager.removeUpdates(platformListener);
        }
        listeners.clear();
    }

    public void addListener(@Nullable StateListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(@Nullable StateListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Only the provider enabled and disabled events do any work here.
     */
    private LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            notifyAvailability(true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // When DisplayUtils.isLocationModeOn reports true, the event is ignored. Otherwise the
            // saved GPS setting is switched off, which makes getCurrentLatLng return default
            // coordinates, and listeners are told.
            if (DisplayUtils.isLocationModeOn(context)) {
                return;
            }
            storage.saveGpsEnabled(false);
            notifyAvailability(false);
        }
    };
}
