package com.appsflyer;

/**
 * Stand-in for the R class that aapt would generate for the attribution SDK's resources (the SDK
 * is a stand-in, see {@link AppsFlyerLib}). The app's push layouts give their logo view the id
 * "image", and FCMMessagingJobService reads that id through this class; aapt gives every package
 * the same id values, so it is the app's own R.id.image.
 */
public final class R {
    private R() {
    }

    public static final class id {
        public static final int image = com.dorritor.de2.catalogue.R.id.image;

        private id() {
        }
    }
}
