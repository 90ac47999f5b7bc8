/*
 * Loads the app's localized string table into StringResource, first from a bundled asset file and
 * then, optionally, from a URL. The asset file is chosen by build constants and, for one build, by
 * the device language. The asset is re-read when no digest is stored, when the app's version code
 * differs from the stored one, or on every call for that language-specific build. A downloaded
 * table replaces the stored one only when its digest differs from the one held before the call,
 * and the finish callback runs only if no read failed.
 */
package com.dorritor.ja.catalogue.includearea.preload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.Constants;
import com.dorritor.ja.catalogue.components.common.StringResource;
import com.dorritor.ja.catalogue.components.common.StringsParser;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class StringResourceUpdater
{
    private Context context;

    public StringResourceUpdater(@NonNull Context context)
    {
        this.context = context;
    }

    private String pickStringFile()
    {
        //アプリと言語に応じて文字列ファイルを選択
        String stringFilename = Constants.localizedStringsPath;

        String lang = Locale.getDefault().getLanguage();
        // When packageBe matches, the Dutch file is the default, and the French file is used only
        // when the device language equals langFr.
        if ("com.dorritor.de2.catalogue".equals(Constants.packageBe)) {
            stringFilename = Constants.nlLocalizedStringsPath;
            stringFilename = lang.equalsIgnoreCase(Constants.langFr) ? Constants.frLocalizedStringsPath : stringFilename; //ロケールが別言語の場合、別言語用ファイルを使用する
        }
        // Checked last, so a match on packageGlobal overrides both earlier choices with the
        // English file.
        if ("com.dorritor.de2.catalogue".equals(Constants.packageGlobal)) {
            stringFilename = Constants.enLocalizedStringsPath;
        }

        return stringFilename;
    }

    @NonNull
    public Context getContext()
    {
        return context;
    }

    public void refreshStrings()
    {
        updateStrings(null, null);
    }

    public void updateStrings(@Nullable String url, @Nullable Runnable finishCallback)
    {
        Map<String, String> map;

        //Setup Context
        StringResource.getInstance().setContext(getContext());

        int versionCode = StringResource.getInstance().getVersionCode();
        // Read before the asset step may save, so the URL comparison below uses the digest stored
        // before this call.
        String storedDigest = StringResource.getInstance().getDigest();
        PackageInfo pInfo;
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignore) {
            throw new Error(); //自アプリのパッケージ情報は必ず取得できる前提
        }

        try {
            boolean isLanguageSpecificBuild = "com.dorritor.de2.catalogue".equals(Constants.packageBe);

            //check digest && versionCode
            if (storedDigest.equals("") || versionCode != pInfo.versionCode || isLanguageSpecificBuild) {
                // First pickup string resource file.
                String resourceName = pickStringFile();
                map = StringsParser.parseStream(getContext().getAssets().open(resourceName));

                StringResource.getInstance().save(map, pInfo.versionCode);
            }

            if (null != url) {
                map = StringsParser.loadFromUrlString(url);
                // A downloaded table without a Localizable.digest key gives null, which never
                // equals the stored string, so such a table is always saved.
                if (!storedDigest.equals(map.get("Localizable.digest"))) {
                    // Update strings and versionCode
                    StringResource.getInstance().save(map, pInfo.versionCode);
                }
            }
            if (null != finishCallback) {
                finishCallback.run();
            }
        } catch (IOException ignore) {
            // 読み込みに失敗した場合は何もしない
        }
    }
}
