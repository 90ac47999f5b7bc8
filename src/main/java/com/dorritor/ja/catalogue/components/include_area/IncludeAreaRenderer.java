/*
 * Single shared helper that draws include-area content into LinearLayouts: a horizontal row of
 * tiles of equal width, or a rotating IncludeAreaBanner. prepare and clear switch every banner on
 * or off together through IncludeAreaBannerManager, so a screen calls prepare when it is set up
 * and clear before it reloads its contents. Tile images are loaded through ImageLoader as each
 * tile is added.
 */
package com.dorritor.ja.catalogue.components.include_area;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;

/** Draws include-area tile rows (one IncludeAreaView per column) and rotating banners. */
public class IncludeAreaRenderer {

    private static final IncludeAreaRenderer INSTANCE = new IncludeAreaRenderer();
    /** Bottom spacing of a stretched row, in dp. */
    private static final int STRETCH_SPACING_DP = 8;

    private IncludeAreaRenderer() {
    }

    @NonNull
    public static IncludeAreaRenderer getInstance() {
        return INSTANCE;
    }

    /** Readies the renderer for a new screen: banners may start again. */
    public void prepare() {
        // Lifts the manager's pause, so banners started from now on rotate again.
        IncludeAreaBannerManager.getInstance().setPaused(false);
    }

    /** Stops every banner, for a reload of the contents. */
    public void clear() {
        IncludeAreaBannerManager.getInstance().stopAllBanners();
    }

    public void render(@NonNull LinearLayout container, @NonNull TransitionManager tm,
                       @NonNull IncludeAreaLayout.Results.IncludeAreaColumn[] columns,
                       @Nullable String gaPageName, int rowIndex) {
        // Without stretch, the row gets no bottom spacing.
        render(container, tm, columns, gaPageName, rowIndex, false);
    }

    /**
     * Fills container with one row of tiles of equal weight. stretch adds spacing below the row
     * (the last row of a block that more rows follow).
     */
    public void render(@NonNull LinearLayout container, @NonNull TransitionManager tm,
                       @NonNull IncludeAreaLayout.Results.IncludeAreaColumn[] columns,
                       @Nullable String gaPageName, int rowIndex, boolean stretch) {
        // A recycled container is emptied first, so its old tiles never remain.
        container.removeAllViews();
        container.setOrientation(LinearLayout.HORIZONTAL);
        for (IncludeAreaLayout.Results.IncludeAreaColumn column : columns) {
            final IncludeAreaView view = new IncludeAreaView(container.getContext(), tm, column, gaPageName);
            // Width 0 with weight 1 splits the row evenly: 3 columns in a 1080 px row get 360 px
            // each, less padding.
            container.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            ImageLoader.getInstance().load(column.img_path, view.getImageView());
        }
        // At density 2.0 the 8 dp spacing becomes 16 px; the int cast drops any fraction.
        final int spacing = stretch
                ? (int) (STRETCH_SPACING_DP * container.getResources().getDisplayMetrics().density) : 0;
        // Left, top and right padding are kept; bottom padding is always overwritten, to 0 when
        // not stretched.
        container.setPadding(container.getPaddingLeft(), container.getPaddingTop(), container.getPaddingRight(), spacing);
    }

    /** Puts a rotating banner of the columns' tiles into container. */
    public void renderBanner(@NonNull LinearLayout container, @NonNull TransitionManager owner,
                             @NonNull IncludeAreaLayout.Results.IncludeAreaColumn[] columns,
                             @Nullable String gaPageName, int pagerIndex) {
        // Unlike render, the container is not emptied first, so the banner is appended after
        // whatever the container already holds.
        container.addView(new IncludeAreaBanner(container.getContext(), columns, owner, gaPageName),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
