/*
 * Turns the membership rows of the cached include-area layout into views. Each row of columns is
 * rendered into a new LinearLayout by IncludeAreaRenderer, using the given TransitionManager.
 * There is no separate content: the content count is one, content views and items are null, and
 * every position is treated as an include-area item. populateLayout rebuilds a target LinearLayout
 * from getView for each position and hides it when the count is zero.
 */
package com.dorritor.ja.catalogue.tabs.membership;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.include_area.IncludeAreaRenderer;
import com.dorritor.ja.catalogue.components.include_area.IncludeAreaAdapter;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

public class MembershipIncludeAdapter extends IncludeAreaAdapter {

    /**
     * Passed to the renderer for every row it draws.
     */
    private final TransitionManager host;

    public MembershipIncludeAdapter(@NonNull Context context, @NonNull TransitionManager host) {
        this.host = host;
    }

    @Override
    protected int getContentCount() {
        return 1;
    }

    @Override
    public @Nullable View getContentView(int position, View convertView, ViewGroup parent) {
        return null;
    }
    
    @Override
    protected IncludeAreaLayout.Results.IncludeAreaColumn[][] getRowColumns(int i) {
        // Without a cached layout there are no rows.
        if (!hasCachedLayout()) {
            return null;
        }
        // Only the first results entry is read, and the row index i is not used.
        return MobileAppModel.getInstance().getCachedIncludeAreaLayout().results[0].membership;
    }

    @Override
    public View getColumnView(int position, View convertView, ViewGroup parent, int rowCount, IncludeAreaLayout.Results.IncludeAreaColumn[] items) {
        final LinearLayout linearLayout = new LinearLayout(parent.getContext());
        final IncludeAreaRenderer renderer = IncludeAreaRenderer.getInstance();
        // "/membership/" and rowCount are passed straight through to the renderer.
        renderer.render(linearLayout, host, items, "/membership/", rowCount);
        return linearLayout;
    }

    @Override
    public @Nullable Object getContentItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    protected boolean isIncludeAreaItem(int position) {
        return true;
    }

    public void populateLayout(LinearLayout layout) {
        if (layout == null) {
            return;
        }

        // Clearing first keeps repeated refreshes from adding duplicate rows.
        layout.removeAllViews();

        if (getCount() > 0) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }

        for (int i = 0; i < getCount(); i++) {
            // A null convertView means no recycling, so each call builds fresh views.
            layout.addView(getView(i, null, layout));
        }
    }
}
