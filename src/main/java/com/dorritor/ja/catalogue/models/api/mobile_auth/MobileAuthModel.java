/*
 * Runs the two device registration calls through ApiTask. takeChannelUid is sent without
 * authentication and saves the returned channel UID and user secret to preferences, which the
 * later token requests depend on. registerLoginHash is authenticated and only reports its status
 * to the caller. Both turn caching off and send their values as form fields.
 */
package com.dorritor.ja.catalogue.models.api.mobile_auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobile_auth.RegisterLoginHashClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.mobile_auth.TakeChannelUidClient;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.http.client.FormParam;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;

/**
 * Device registration: the channel UID and user secret, and the login hash.
 */
public class MobileAuthModel extends ApiModel {

    private MobileAuthModel() {
    }

    @NonNull
    public static MobileAuthModel getInstance() {
        return MainApplication.getInstance().getSingleton(MobileAuthModel.class);
    }

    /**
     * Registers the device and stores the channel UID ("channeluid") and user secret
     * ("uqapp_user_secret") that the token requests need.
     */
    public void takeChannelUid(@NonNull String deviceHash, @NonNull String credential, @NonNull ApiCallback<ChannelUid> callback) {
        // Sent without authentication. beforeSucceed writes both values to preferences on the
        // success path, so anything that reads them after success finds them.
        new ApiTask<>(this, TakeChannelUidClient::new, callback)
                .cacheAble(false)
                .params(null, new FormParam("device_hash", deviceHash), new FormParam("credential", credential))
                .beforeSucceed(body -> {
                    AppPreferences prefs = new AppPreferences(getContext());
                    prefs.saveChannelUid(body.channel_uid);
                    prefs.saveUserSecret(body.user_secret);
                })
                .run();
    }

    /**
     * Links loginHash to the previous credential (the old certificate id when legacy, else the
     * previous login hash).
     */
    public void registerLoginHash(@NonNull String loginHash, @NonNull String oldCredential, @Nullable String deviceHash, boolean legacy, @NonNull ApiCallback<LoginHash> callback) {
        // legacy goes as the number 1 or 0 rather than as a boolean. deviceHash may be null and is
        // handed to FormParam as is.
        new ApiTask<>(this, RegisterLoginHashClient::new, callback)
                .authenticated()
                .cacheAble(false)
                .params(null,
                        new FormParam("login_hash", loginHash),
                        new FormParam("old_credential", oldCredential),
                        new FormParam("device_hash", deviceHash),
                        new FormParam("legacy", legacy ? 1L : 0L))
                .run();
    }
}
