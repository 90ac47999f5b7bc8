package com.google.android.gms.maps;

/**
 * Stand-in (see {@link SupportMapFragment}): the map's UI settings. The app switches on two of
 * the map's controls with {@code c(true)} and {@code d(true)}, obfuscated names of setters its use
 * does not tell; the stand-in keeps both flags.
 */
public final class UiSettings {
    private boolean mC;
    private boolean mD;

    public void c(boolean enabled) {
        mC = enabled;
    }

    public void d(boolean enabled) {
        mD = enabled;
    }

    public boolean isEnabledC() {
        return mC;
    }

    public boolean isEnabledD() {
        return mD;
    }
}
