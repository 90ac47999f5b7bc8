/*
 * Reads the current flyer through an ApiTask built on ReadChirashiClient. getCachedChirashi
 * returns the @Cached field as it stands, null until it is set, without making a request.
 */
package com.dorritor.ja.catalogue.models.api.chirashi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.chirashi.ReadChirashiClient;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;
import com.dorritor.ja.catalogue.models.api.Cached;

/**
 * The current flyer.
 */
public class ChirashiModel extends ApiModel {
    @Cached
    private Chirashi mChirashi;

    private ChirashiModel() {
    }

    @NonNull
    public static ChirashiModel getInstance() {
        // The one shared instance comes from MainApplication.getSingleton; the private constructor
        // keeps other code from making its own.
        return MainApplication.getInstance().getSingleton(ChirashiModel.class);
    }

    public void readChirashi(@NonNull ApiCallback<Chirashi> callback, RequestOptions... options) {
        // Sent without authentication, unlike the collection and coupon calls; the caller's
        // options pass straight to the task.
        new ApiTask<>(this, ReadChirashiClient::new, callback).params(options).run();
    }

    @Nullable
    public Chirashi getCachedChirashi() {
        return mChirashi;
    }
}
