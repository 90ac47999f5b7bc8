package io.realm;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for Realm's entry point: the real library loads its native code (librealm-jni.so),
 * which does not exist for the JVM, so Realm.init fails under Robolectric. The app only
 * initialises Realm and sets its default configuration; this keeps both.
 */
public class Realm {
    private static Context sApplicationContext;
    private static RealmConfiguration sDefaultConfiguration;

    private Realm() {
    }

    /** Must be called before a RealmConfiguration is built. */
    public static synchronized void init(@NonNull Context context) {
        // Unlike Realm, whose init also installs a default configuration, this init leaves
        // getDefaultConfiguration null until setDefaultConfiguration is called.
        if (sApplicationContext == null) {
            sApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized void setDefaultConfiguration(@NonNull RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        sDefaultConfiguration = configuration;
    }

    @Nullable
    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return sDefaultConfiguration;
    }

    @Nullable
    static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }
}
