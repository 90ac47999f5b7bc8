/*
 * Builds a vertical, centred LinearLayout with an ImageView above a single-line TextView, both
 * wrap-content. Callers drive it through the three setters, and each setter touches only its own
 * child view.
 */
package com.dorritor.ja.catalogue.ui.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A tab's indicator: an icon (a state list following the tab's selection) over its label, which
 * is bold while the tab is selected.
 */
public class TabIndicatorView extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;

    public TabIndicatorView(@NonNull Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        // The icon takes this layout's pressed and selected state, so a state-list drawable
        // switches along with the tab.
        iconView.setDuplicateParentStateEnabled(true);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(@Nullable String title) {
        titleView.setText(title);
    }

    public void setIcon(@Nullable Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setTextBold(boolean bold) {
        // Passing null picks the platform default family in the requested style, so any typeface
        // set earlier on the label is replaced.
        titleView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
