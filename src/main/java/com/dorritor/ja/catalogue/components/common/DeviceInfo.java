/*
 * Static helpers for device and account identifiers, hashes and a signature header. Stored ids are
 * read from AppPreferences, mostly from the Old preference file, the channel key comes from the
 * cached start configuration, and all hashing goes through Hashing.
 */
package com.dorritor.ja.catalogue.components.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

import java.security.SecureRandom;

public class DeviceInfo {

    @NonNull
    public static String getCertificateId(@NonNull final Context context) {
        final AppPreferences appPreferences = new AppPreferences(context, AppPreferences.PreferenceFile.Old);
        // A missing id comes back as an empty string, as in the other preference getters here.
        return appPreferences.getString("certificate_id", "");
    }

    @NonNull
    public static String getAccountDeviceId(@NonNull Context context) {
        final AppPreferences appPreferences = new AppPreferences(context, AppPreferences.PreferenceFile.Old);
        return appPreferences.getString("account_device_id", "");
    }

    public static int getSchemaVersion() {
        return 1;
    }

    public static int getPlatformCode() {
        return 1;
    }

    public static int getDeviceType() {
        return 1;
    }

    @NonNull
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is rethrown as an Error, so callers need no catch.
            throw new Error(e);
        }
    }

    @NonNull
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;

        // [brand] [model] [manufacturer]
        return brand + " " + Build.MODEL + " " + manufacturer;
    }

    @NonNull
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @NonNull
    public static String getDeviceIdHash(@NonNull Context context) {
        // -1 stands for a device_id that was never stored and is hashed like any other value.
        final long deviceId = (new AppPreferences(context, AppPreferences.PreferenceFile.Old)).getLong("device_id", -1L);
        String channelKey = MobileAppModel.getInstance().getCachedStart().get("accountpf_app_channelkey");
        // Channel key and id are joined without a separator: key k and id 42 hash the text k42.
        return Hashing.sha256(channelKey + String.valueOf(deviceId));
    }

    @NonNull
    public static String getAccountOrFallbackHash(@NonNull Context context, String nonce) {
        String accountDeviceId = getAccountDeviceId(context);
        if (TextUtils.isEmpty(accountDeviceId)) {
            // No stored account device id: fall back to buildAccountHash
            return buildAccountHash(context, nonce);
        } else {
            // Only the stored id is hashed; the nonce is used on the fallback path alone.
            return Hashing.sha256(accountDeviceId);
        }
    }

    @NonNull
    public static String buildAccountHash(@NonNull Context context, String nonce) {
        String channelKey = MobileAppModel.getInstance().getCachedStart().get("accountpf_app_channelkey");
        // Channel key, nonce and the model string from getDeviceModelName are joined in that order
        // with no separators.
        return Hashing.sha256(channelKey + nonce + DeviceInfo.getDeviceModelName());
    }

    public static String getChannelUid(@NonNull Context context) {
        final String channelKey = MobileAppModel.getInstance().getCachedStart().get("accountpf_app_channelkey");
        // Reads the default preference file, not the Old one used by the other getters.
        final AppPreferences appPreferences = new AppPreferences(context);
        final String channelUid = appPreferences.getString("channeluid", "");

        // E.g. key k and uid u give k::u; with no stored uid the result ends in ::.
        return channelKey + "::" + channelUid;
    }

    @NonNull
    public static String getMessageDeviceHash(@NonNull Context context) {
        final AppPreferences appPreferences = new AppPreferences(context, AppPreferences.PreferenceFile.Old);
        return appPreferences.getString("message_device_hash", "");
    }

    public static long createRandomNonce() {
        SecureRandom random = new SecureRandom();
        // The remainder keeps the sign of nextLong, so after adding 1 the result lies between
        // -4294967294 and 4294967296.
        return random.nextLong() % 4294967296L + 1L;
    }

    public static String buildSignatureHash(@NonNull String signatureType, @NonNull String deviceId, @NonNull String nonce, @NonNull String style, @NonNull String key,
                                            @NonNull String channelUid, long timestamp, @NonNull String appChannelKey) {
        // The text order differs from the parameter order: signatureType, deviceId, nonce,
        // appChannelKey, channelUid, style, timestamp, joined without separators.
        String body = signatureType + deviceId + nonce + appChannelKey + channelUid + style + timestamp;
        return Hashing.hmacSha256Base64(body, key);
    }

    public static String buildSignatureHeader(@NonNull Context context, long nonce, @NonNull String signature) {
        String nonceHeader = "nonce:\"" + nonce + "\"";
        String signatureHeader = "signature:\"" + signature + "\"";
        // E.g. nonce 7 and signature abc give Signature
        // signature-type:"FR-DEFAULT",nonce:"7",signature:"abc".
        return "Signature signature-type:\"FR-DEFAULT\"," + nonceHeader + "," + signatureHeader;
    }
}
