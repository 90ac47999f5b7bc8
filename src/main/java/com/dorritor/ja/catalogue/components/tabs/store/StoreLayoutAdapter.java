/*
 * List adapter for the store tab. It renders a row for each StoreLayoutItem, taking layouts from
 * MobileAppModel's cached data. A StoreLayout row builds a StoreLayoutPresenter over a new
 * vertical container, MyStoreNews rows go to ChirashiRenderer, and include-area rows are built per
 * column by IncludeAreaRenderer. registerObserver and unregisterObserver pass through to the most
 * recently created presenter.
 */
package com.dorritor.ja.catalogue.components.tabs.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.components.axes.chirashi.ChirashiRenderer;
import com.dorritor.ja.catalogue.components.include_area.IncludeAreaAdapter;
import com.dorritor.ja.catalogue.components.include_area.IncludeAreaRenderer;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.dorritor.catalogue.presentation.TransitionManager;

import java.util.ArrayList;
import java.util.List;

public class StoreLayoutAdapter extends IncludeAreaAdapter {

    /**
     * Owned copy of the rows, replaced wholesale by setItems.
     */
    private final List<StoreLayoutItem> items = new ArrayList<>();

    private final TransitionManager host;
    private final LocationPermission locationHelper;
    /**
     * Null until a StoreLayout row is first rendered; it is replaced whenever a fresh StoreLayout
     * container is built.
     */
    private StoreLayoutPresenter layoutPresenter;

    public StoreLayoutAdapter(@NonNull final Context context, @NonNull TransitionManager host, @NonNull LocationPermission locationHelper) {
        this.host = host;
        this.locationHelper = locationHelper;
    }

    @Override
    public int getContentCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getContentItemViewType(int position) {
        // The kind's ordinal is the view type, so the order of the ItemKind constants fixes the
        // view type ids.
        return items.get(position).kind.ordinal();
    }

    @Override
    protected IncludeAreaLayout.Results.IncludeAreaColumn[][] getRowColumns(int position) {
        if (!hasCachedLayout()) {
            return null;
        }
        // Every include-area row gets the same column grid, the first result's store array,
        // whatever its position.
        return MobileAppModel.getInstance().getCachedIncludeAreaLayout().results[0].store;
    }

    @Override
    public View getContentView(int position, View convertView, ViewGroup parent) {
        final StoreLayoutItem item = items.get(position);
        View itemView = convertView;

        switch (item.kind) {

            case StoreLayout: {
                // A convert view is reused only if it is tagged as a StoreLayout container.
                // Otherwise a new container and presenter are built and filled at once from the
                // cached store layout.
                if (convertView == null || convertView.getTag() != StoreLayoutItem.ItemKind.StoreLayout) {
                    final LinearLayout container = new LinearLayout(parent.getContext());
                    container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    container.setTag(StoreLayoutItem.ItemKind.StoreLayout);
                    container.setOrientation(LinearLayout.VERTICAL);
                    layoutPresenter = new StoreLayoutPresenter(host, locationHelper, container);
                    layoutPresenter.showLayout(MobileAppModel.getInstance().getCachedStoreLayout());
                    itemView = container;
                } else {
                    itemView = convertView;
                }
                break;
            }

            case MyStoreNews: {
                // The last flag tells the renderer whether this is the final row.
                itemView = ChirashiRenderer.render(item.getChirashiContentModel(), convertView, parent, host, position == items.size() - 1, "/chirashi/");
                break;
            }
        }

        return itemView;
    }

    @Override
    public View getColumnView(int row, View convertView, ViewGroup parent, int column, IncludeAreaLayout.Results.IncludeAreaColumn[] store) {
        final LinearLayout container = new LinearLayout(parent.getContext());
        // verticalStretch is true for any column except the last; horizontalStretch is true for
        // any row except the last. The flag passed on is true only for the last column of a
        // non-last row: with 3 columns and 4 items, column 2 of row 0 gives verticalStretch false
        // and horizontalStretch true, so true.
        boolean verticalStretch = MobileAppModel.getInstance().getCachedIncludeAreaLayout().results[0].store.length - 1 > column;
        boolean horizontalStretch = items.size() - 1 > row;

        IncludeAreaRenderer.getInstance().render(container, host, store, "/brand/", column, !verticalStretch && horizontalStretch);

        return container;
    }

    @Override
    public Object getContentItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setItems calls.
        return position;
    }

    @Override
    protected boolean isIncludeAreaItem(int rowIndex) {
        return items.get(rowIndex).kind == StoreLayoutItem.ItemKind.IncludeArea;
    }

    /**
     * Copies the given list into the owned list and refreshes the views.
     */
    public void setItems(List<StoreLayoutItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Does nothing until a StoreLayout row has been rendered.
     */
    public void registerObserver() {
        if (layoutPresenter != null) {
            layoutPresenter.registerObserver();
        }
    }

    public void unregisterObserver() {
        if (layoutPresenter != null) {
            layoutPresenter.unregisterObserver();
        }
    }
}
