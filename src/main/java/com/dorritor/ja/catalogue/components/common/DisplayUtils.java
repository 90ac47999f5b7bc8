/*
 * Static helpers that read display metrics, convert dp to pixels, test the system location mode
 * setting and stretch a ListView to its full content height; none of them keeps state, and each
 * works only from the Context or ListView passed in.
 */
package com.dorritor.ja.catalogue.components.common;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DisplayUtils {

    public static final DisplayMetrics getDisplayMetrics(Context context) {
        // Fills a fresh DisplayMetrics from the window manager's default display rather than from
        // the resources.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    public static float dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // Scales by density with no rounding, so 15 dp at density 2.75 gives 41.25 px and the
        // fraction is returned as is.
        float px = dp * displayMetrics.density;

        return px;
    }

    /**
     * ロケーションモードがON設定になっているか
     * 
     * @return trueの時ON設定
     */
    public static boolean isLocationModeOn(Context context) {
        try {
            // Any mode other than LOCATION_MODE_OFF counts as on; a missing setting falls through
            // to false.
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;

        } catch (Settings.SettingNotFoundException e) {
            // 設定を取得できなかった場合は未設定として扱う
        }

        return false;
    }

    /**
     * ListView の高さを全アイテムと区切り線の高さの合計に合わせる
     *
     * @param listView 対象の ListView
     */
    public static void fitListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        // With no adapter the height is left untouched.
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is built fresh with no convertView and measured at unspecified size, so
            // its natural height is summed.
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of items: three 48 px items with a 2 px divider give
        // 144 + 4 = 148, and an empty adapter gives 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
