/*
 * Rebuilds the launcher's dynamic shortcuts from the tab configuration. getInstance returns one
 * shared manager tied to the application context. Each update call drops all dynamic shortcuts and
 * adds one per configured tab among the first four, up to the launcher's limit.
 */
package com.dorritor.ja.catalogue.service.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.SchemeReceiverActivity;
import com.dorritor.catalogue.TabSetup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the launcher's dynamic shortcuts in line with the tabs configured in Start: one shortcut
 * per tab, opening the tab's link through the app's link entry. Safe off the main thread.
 */
public final class AppShortcutManager {

    private static AppShortcutManager sInstance;

    private final Context appContext;

    private AppShortcutManager(@NonNull Context context) {
        // The application context is kept rather than the caller's, so the shared instance does
        // not hold an activity.
        appContext = context.getApplicationContext();
    }

    @NonNull
    public static synchronized AppShortcutManager getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new AppShortcutManager(context);
        }
        return sInstance;
    }

    public void update() {
        BaseBindingResources res = new BaseBindingResources();
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        int max = ShortcutManagerCompat.getMaxShortcutCountPerActivity(appContext);
        // Only positions 1 to 4 are tried, and the loop stops once the limit is reached; with a
        // limit of 4 and tabs 1 and 3 configured, the shortcuts tab1 and tab3 result.
        for (int position = 1; position <= 4 && shortcuts.size() < max; position++) {
            String url = TabSetup.getTabUrl(position);
            String label = TabSetup.getTabLabel(position);
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(label)) continue;
            String text = res.get(label);
            // The link uses the tab URL's scheme and the host tabN, the host that TabSchemeHandler
            // answers to.
            Uri link = new Uri.Builder().scheme(Uri.parse(url).getScheme()).authority("tab" + position).build();
            Intent intent = new Intent(Intent.ACTION_VIEW, link, appContext, SchemeReceiverActivity.class);
            shortcuts.add(new ShortcutInfoCompat.Builder(appContext, "tab" + position)
                    .setShortLabel(text != null ? text : label)
                    .setIntent(intent)
                    .build());
        }
        // Removing first makes the result exactly the new list; when no tab is configured, no
        // dynamic shortcuts remain.
        ShortcutManagerCompat.removeAllDynamicShortcuts(appContext);
        ShortcutManagerCompat.addDynamicShortcuts(appContext, shortcuts);
    }
}
