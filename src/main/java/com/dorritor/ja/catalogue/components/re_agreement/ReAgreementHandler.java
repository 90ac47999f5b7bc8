/*
 * Decides whether the user must agree again to updated terms and stores the agreed version in
 * AppPreferences. isUpdateNeeded compares the integer version from the cached Start parameters
 * with the saved one. saveVersion records an agreement and clearSavedVersion removes it, so the
 * next check treats the saved version as -1.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.Config;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

public class ReAgreementHandler {
    
    /**
     * Shared preferences wrapper holding the re_agreement_ec_version key that every method of this
     * class reads or writes.
     */
    private final AppPreferences preferences;

    public ReAgreementHandler(@NonNull AppPreferences preferences) {
        this.preferences = preferences;
    }

    public void clearSavedVersion() {
        preferences.edit().remove("re_agreement_ec_version").apply();
    }

    public boolean isUpdateNeeded() {

        if (!Config.getInstance().isReAgreementAvailable()) {
            // 設定が無効になっている場合は常に false
            return false;
        }

        // リンケージ情報が保存されていない場合は false
        if (preferences.getLinkage() == null) {
            return false;
        }

        Start start = MobileAppModel.getInstance().getCachedStart();
        String imageUrl = start.get("re_agreement_ec_image_url");
        // The version is read before the URL check but is only used once a URL is present.
        int imageVersion = start.getInt("re_agreement_ec_version");

        // 保存されていない場合は -1
        int savedImageVersion = preferences.getInt("re_agreement_ec_version", -1);

        if (TextUtils.isEmpty(imageUrl)) {
            // 設定されている画像URL（String）が空の場合は false
            return false;
        }

        // 設定されているバージョン（int型）と保存されているバージョンを比較して、
        // 保存されているバージョンよりも大きい場合に true
        return imageVersion > savedImageVersion;
    }

    /**
     * 再同意したバージョンをローカルに保存する
     * @param savedReAgreementEcVersion 保存するバージョン
     */
    public void saveVersion(int savedReAgreementEcVersion) {
        // Rejecting negatives keeps -1 reserved for the state where nothing is saved.
        if (savedReAgreementEcVersion < 0) {
            // マイナスの値は受け入れない（不正値）
            return;
        }
        preferences.edit().putInt("re_agreement_ec_version",
                savedReAgreementEcVersion).apply();
    }
}
