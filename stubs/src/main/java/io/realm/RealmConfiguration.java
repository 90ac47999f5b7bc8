package io.realm;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Stand-in for Realm's configuration (see {@link Realm} for why): where the database file lives
 * (the app's files folder, "default.realm") and whether a schema change deletes it instead of
 * migrating it.
 */
public class RealmConfiguration {
    private final File mRealmDirectory;
    private final String mRealmFileName;
    private final boolean mDeleteRealmIfMigrationNeeded;

    RealmConfiguration(File realmDirectory, String realmFileName, boolean deleteRealmIfMigrationNeeded) {
        mRealmDirectory = realmDirectory;
        mRealmFileName = realmFileName;
        mDeleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    @NonNull
    public String getPath() {
        return new File(mRealmDirectory, mRealmFileName).getAbsolutePath();
    }

    public boolean shouldDeleteRealmIfMigrationNeeded() {
        return mDeleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private final File mDirectory;
        private boolean mDeleteRealmIfMigrationNeeded;

        public Builder() {
            Context context = Realm.getApplicationContext();
            if (context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            mDirectory = context.getFilesDir();
        }

        /** A schema change deletes the database file instead of asking for a migration. */
        @NonNull
        public Builder deleteRealmIfMigrationNeeded() {
            mDeleteRealmIfMigrationNeeded = true;
            return this;
        }

        @NonNull
        public RealmConfiguration build() {
            return new RealmConfiguration(mDirectory, "default.realm", mDeleteRealmIfMigrationNeeded);
        }
    }
}
