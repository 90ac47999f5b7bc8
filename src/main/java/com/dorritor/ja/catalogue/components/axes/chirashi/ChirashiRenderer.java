/*
 * Builds or refills a vertical card view for one ChirashiData entry, in the convertView style of
 * an adapter's getView: a full-width image above a title. A card is built once, marked with a tag,
 * and on every call its padding, text, image and click listener are reset from the new entry. A
 * tap sends an analytics tap event and then hands the flyer's catalog front image URL, wrapped by
 * WebSchemeHandler.UrlBuilder, to the TransitionManager.
 */
package com.dorritor.ja.catalogue.components.axes.chirashi;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;

/**
 * Draws a flyer / store news card: the thumbnail and the title. A tap opens the flyer's front page
 * in the app's web view.
 */
public final class ChirashiRenderer {

    /**
     * Stored as the card's view tag, so render can tell its own cards from other recycled views.
     */
    private static final String TAG = "ChirashiRenderer";
    /**
     * Card padding in dp, scaled to pixels on each render call.
     */
    private static final int PADDING_DP = 12;

    private ChirashiRenderer() {
    }

    @NonNull
    public static View render(@NonNull ChirashiData data, @Nullable View convertView, @NonNull ViewGroup parent,
                              @NonNull final TransitionManager transitionManager, boolean isLast,
                              @NonNull final String gaPageName) {
        final LinearLayout card;
        // Reuses convertView only if it is a LinearLayout carrying TAG; any other recycled view is
        // ignored and a fresh card is built.
        if (convertView instanceof LinearLayout && TAG.equals(convertView.getTag())) {
            card = (LinearLayout) convertView;
        } else {
            card = new LinearLayout(parent.getContext());
            card.setTag(TAG);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundColor(Color.WHITE);
            final ImageView image = new ImageView(parent.getContext());
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final TextView title = new TextView(parent.getContext());
            title.setTextColor(Color.BLACK);
            card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Converts 12 dp to pixels and truncates: at density 2.0 this is 24 px, at 1.5 it is 18
        // px.
        final int padding = (int) (PADDING_DP * parent.getResources().getDisplayMetrics().density);
        // Only the last card gets bottom padding, so stacked cards are separated by one 12 dp gap
        // (the next card's top padding) rather than two.
        card.setPadding(padding, padding, padding, isLast ? padding : 0);

        // Child 0 is the image and child 1 the title, matching the addView order above; changing
        // that order breaks these casts.
        final ImageView image = (ImageView) card.getChildAt(0);
        final TextView title = (TextView) card.getChildAt(1);
        final Chirashi chirashi = data.getContent();
        title.setText(chirashi != null ? chirashi.title : null);
        // Cleared first so a recycled card never keeps the previous entry's thumbnail when the new
        // entry has none or while it loads.
        image.setImageDrawable(null);
        if (chirashi != null && chirashi.thumbnail_img != null && !TextUtils.isEmpty(chirashi.thumbnail_img.url)) {
            ImageLoader.getInstance().load(chirashi.thumbnail_img.url, image);
        }
        final String link = frontPage(chirashi);
        if (link == null) {
            // Cleared explicitly because a recycled card may still hold the previous entry's
            // listener.
            card.setOnClickListener(null);
        } else {
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // chirashi is non-null here because frontPage returns null for a null
                    // chirashi; the label embeds its id, e.g. chirashi(42).
                    new GoogleAnalyticsTracker().trackTap(String.format("chirashi(%s)", chirashi.id), gaPageName, false);
                    transitionManager.handleUri(new WebSchemeHandler.UrlBuilder(link).build());
                }
            });
        }
        return card;
    }

    /**
     * Walks chirashi.urls.catalog.front and returns its img, or null when any link in that chain
     * is null or the string is empty, which leaves the card untappable.
     */
    @Nullable
    private static String frontPage(@Nullable Chirashi chirashi) {
        if (chirashi == null || chirashi.urls == null || chirashi.urls.catalog == null
                || chirashi.urls.catalog.front == null || TextUtils.isEmpty(chirashi.urls.catalog.front.img)) {
            return null;
        }
        return chirashi.urls.catalog.front.img;
    }
}
