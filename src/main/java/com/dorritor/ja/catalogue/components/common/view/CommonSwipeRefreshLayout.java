/*
 * A SwipeRefreshLayout whose spinner colour comes from one app colour resource, set in the
 * constructor so it applies from inflation on.
 */
package com.dorritor.ja.catalogue.components.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorritor.de2.catalogue.R;

/**
 * {@code SwipeRefreshLayout} に指定する色をカスタマイズ
 *
 */
public class CommonSwipeRefreshLayout extends SwipeRefreshLayout {
    public CommonSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // クルクル部分の色を指定
        setColorSchemeResources(R.color.swipe_refresh_layout_color);
    }
}
