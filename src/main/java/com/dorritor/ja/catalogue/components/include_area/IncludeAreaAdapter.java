/*
 * Flattens a two-level structure into ListView positions: subclasses supply content rows through
 * the protected hooks, and each include-area row expands into one list row per tile row of its
 * grid. getCount, getView, getItem and getItemViewType all go through locate, which maps a
 * position back to its content row and tile row. Tile-row views are remembered weakly so release
 * can stop their banners when the list goes away. loadData fetches the include-area layout and
 * triggers a redraw, after which the hooks can report the grids.
 */
package com.dorritor.ja.catalogue.components.include_area;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A list adapter that mixes content rows with include-area rows; each include-area row expands into
 * one list row per tile row of its grid.
 */
public abstract class IncludeAreaAdapter extends BaseAdapter {

    /**
     * Type 0 is reserved for tile rows and plain rows use 1 + their content type, so subclass
     * content types must stay between 0 and 6.
     */
    private static final int VIEW_TYPE_COUNT = 8;

    /** The tile-row views handed out, so release() can reach the banners among them. */
    private final Map<View, Boolean> mTileViews = new WeakHashMap<>();

    /**
     * With the default hooks the list is empty: zero content rows.
     */
    public IncludeAreaAdapter() {
    }

    // number of content rows
    protected int getContentCount() {
        return 0;
    }

    // item of content row r
    protected Object getContentItem(int r) {
        return null;
    }

    // row r is an include-area row
    protected boolean isIncludeAreaItem(int r) {
        return false;
    }

    // view of a plain content row
    protected View getContentView(int r, View convertView, ViewGroup parent) {
        return null;
    }

    // tile grid of include-area row r
    protected IncludeAreaLayout.Results.IncludeAreaColumn[][] getRowColumns(int r) {
        return null;
    }

    // view of tile row k of include-area row r
    protected View getColumnView(int r, View convertView, ViewGroup parent, int k,
                                 IncludeAreaLayout.Results.IncludeAreaColumn[] columns) {
        return new View(parent.getContext());
    }

    // view type of a content row
    protected int getContentItemViewType(int r) {
        return 0;
    }

    /** Number of list rows that content row r takes: its tile rows, or 1 for a plain row. */
    private int rowsOf(int r) {
        if (!isIncludeAreaItem(r)) {
            return 1;
        }
        final IncludeAreaLayout.Results.IncludeAreaColumn[][] grid = getRowColumns(r);
        // An include-area row without a grid takes no list rows and so never shows.
        return grid == null ? 0 : grid.length;
    }

    /** Maps a list position to {content row, tile row}; the tile row is -1 for a plain row. */
    @NonNull
    private int[] locate(int position) {
        // Example: rows plain, include-area with 3 tile rows, plain give 5 positions; position 3
        // passes row 0 (p becomes 2) and lands on tile row 2 of row 1, giving {1, 2}; position 4
        // gives {2, -1}.
        final int count = getContentCount();
        int p = position;
        for (int r = 0; r < count; r++) {
            final int n = rowsOf(r);
            if (p < n) {
                return new int[] { r, isIncludeAreaItem(r) ? p : -1 };
            }
            p -= n;
        }
        // Positions at or past getCount reach here.
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public final int getCount() {
        // Recomputed on every call by asking each row's grid again, so the count follows the
        // hooks' current data.
        int total = 0;
        final int count = getContentCount();
        for (int r = 0; r < count; r++) {
            total += rowsOf(r);
        }
        return total;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final int[] at = locate(position);
        // A plain content row is drawn entirely by the subclass.
        if (at[1] < 0) {
            return getContentView(at[0], convertView, parent);
        }
        // The grid is fetched again here to hand over the columns of just this tile row.
        final View view = getColumnView(at[0], convertView, parent, at[1], getRowColumns(at[0])[at[1]]);
        if (view != null) {
            // Weak keys let recycled or discarded views be garbage-collected without release
            // having to see them.
            mTileViews.put(view, Boolean.TRUE);
        }
        return view;
    }

    /** The content row's item, also for its tile rows. */
    @Override
    public Object getItem(int position) {
        // Every tile row of an include-area row shares the item of its content row.
        return getContentItem(locate(position)[0]);
    }

    @Override
    public int getItemViewType(int position) {
        final int[] at = locate(position);
        // All tile rows share type 0, so their views are recycled among each other.
        return at[1] < 0 ? 1 + getContentItemViewType(at[0]) : 0;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /** True when the include-area layout is cached with at least one result. */
    protected boolean hasCachedLayout() {
        // Reads only the model's cache and starts no request.
        final IncludeAreaLayout layout = MobileAppModel.getInstance().getCachedIncludeAreaLayout();
        return layout != null && layout.results != null && layout.results.length > 0;
    }

    /** Requests the include-area layout and redraws the list when it arrives. */
    public void loadData() {
        MobileAppModel.getInstance().getIncludeAreaLayout(new ApiCallback<IncludeAreaLayout>() {
            @Override
            public void onSuccess(@NonNull IncludeAreaLayout body) {
                // Only success is handled; on failure the list stays as it was.
                notifyDataSetChanged();
            }
        });
    }

    /** Stops and unregisters the banners in the rows this adapter created. */
    public void release() {
        // Iterates over a snapshot of the keys, since entries of a weak map can disappear while it
        // is being walked.
        for (View view : new ArrayList<>(mTileViews.keySet())) {
            releaseBanners(view);
        }
        mTileViews.clear();
    }

    private static void releaseBanners(View view) {
        // A banner is stopped and unregistered; its own children are not searched further.
        if (view instanceof IncludeAreaBanner) {
            final IncludeAreaBanner banner = (IncludeAreaBanner) view;
            IncludeAreaBannerManager.getInstance().stopBanner(banner);
            IncludeAreaBannerManager.getInstance().removeBannerView(banner);
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseBanners(group.getChildAt(i));
            }
        }
    }
}
