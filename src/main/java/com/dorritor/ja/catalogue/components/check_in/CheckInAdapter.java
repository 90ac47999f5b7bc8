/*
 * Supplies the check-in screen's list rows, taken from storeListView's integrated list. Each
 * CheckInItem kind selects a binder: store image, layout icon tile, store-news label or store-news
 * chirashi. Include-area rows are handed to the IncludeAreaAdapter base through getRowColumns and
 * getColumnView. An icon with two label details acts as a favourite toggle: favoriteToggled
 * chooses which label shows, and a successful collection API call flips it and redraws. Other
 * tiles open their link through the transition manager once buildSchemeUri has inserted the
 * current check-in store. setStoreListView must be called before any row is requested, because
 * counting, item lookup and page names all read it.
 */
package com.dorritor.ja.catalogue.components.check_in;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.ja.catalogue.components.axes.chirashi.ChirashiData;
import com.dorritor.ja.catalogue.components.axes.chirashi.ChirashiRenderer;
import com.dorritor.ja.catalogue.components.common.view.AspectRatioImageView;
import com.dorritor.ja.catalogue.components.common.view.ItemTileView;
import com.dorritor.ja.catalogue.components.include_area.IncludeAreaAdapter;
import com.dorritor.ja.catalogue.components.include_area.IncludeAreaRenderer;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.managers.cart.CartSession;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.dialogs.ToastHelper;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.collection.CollectionApiStatus;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.CheckInLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;

public class CheckInAdapter extends IncludeAreaAdapter {
    /**
     * Used only for include-area rendering; link taps go through storeListView's own
     * transitionManager instead.
     */
    private TransitionManager transitionManager;
    private StoreListView storeListView;
    /**
     * Chooses which label_detail entry a two-label icon shows: false picks index 0 and true picks
     * index 1.
     */
    private boolean favoriteToggled = false;

    /**
     * Redraws only when the value actually changes, so repeated calls with the same state cost
     * nothing.
     */
    public void setFavorite(boolean value) {
        if (favoriteToggled == value) {
            return;
        }
        favoriteToggled = value;
        notifyDataSetChanged();
    }

    public CheckInAdapter(TransitionManager transitionManager) {
        super();
        this.transitionManager = transitionManager;
    }

    public void setStoreListView(@NonNull StoreListView storeListView) {
        this.storeListView = storeListView;
    }

    public void setTransitionManager(TransitionManager transitionManager) {
        this.transitionManager = transitionManager;
    }

    @NonNull
    private View bindStoreNewsView(@NonNull CheckInItem item, @Nullable View view, ViewGroup parent) {
        ChirashiData data = new ChirashiData(ChirashiData.ChirashiType.StoreNews, item.getStoreNewsData());
        // For store number 123 the page name is "/stores/123/".
        String gaPageName = String.format("/stores/%s/", storeListView.storeNo);
        return ChirashiRenderer.render(data, view, parent, storeListView.transitionManager, true, gaPageName);
    }

    @NonNull
    private View bindStoreNewsLabel(@NonNull CheckInItem item, @Nullable View view, ViewGroup parent) {
        ItemTileView tile;
        if (view instanceof ItemTileView) {
            tile = (ItemTileView) view;
            // A recycled tile may still carry the click listener bindLabel gave it, so it is
            // cleared before reuse as a plain label.
            tile.setOnClickListener(null);
        } else {
            tile = new ItemTileView(parent.getContext());
            view = tile;
        }
        tile.setGravity(Gravity.CENTER);
        tile.setText(item.getStoreNewsLabel());
        tile.setArrowVisible(View.GONE);
        tile.setIcon(null);
        tile.setBackgroundColor(Color.WHITE);
        tile.setTextColor(Color.BLACK);
        tile.setRippleEffectLayerVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * favorite is null for an ordinary link tile. It is true when index 1, the favourite state, is
     * shown, so a tap deletes the favourite, and false when a tap should create one.
     */
    private void bindLabel(@NonNull final ItemTileView tile,
                           @NonNull final CheckInLayout.Result.Icon.LabelDetail label,
                           final Boolean favorite,
                           @NonNull CheckInLayout.Result.Icon icon) {
        tile.setText(label.name);
        // The icon is cleared when there is no image path, so a recycled tile does not keep the
        // previous row's picture.
        if (!TextUtils.isEmpty(label.img_path)) {
            tile.getIconImageView().setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(label.img_path, tile.getIconImageView());
        } else {
            tile.getIconImageView().setImageDrawable(null);
            tile.getIconImageView().setVisibility(View.GONE);
        }
        tile.setGravity(Gravity.CENTER);
        // An arrow_flg of 1 shows the arrow; any other value hides it but keeps its space with
        // INVISIBLE.
        tile.setArrowVisible(icon.arrow_flg == 1 ? View.VISIBLE : View.INVISIBLE);
        tile.setBackgroundColor(
            Color.rgb(
                icon.background_color.R,
                icon.background_color.G,
                icon.background_color.B
            )
        );
        tile.setTextColor(
            Color.rgb(
                icon.text_color.R,
                icon.text_color.G,
                icon.text_color.B
            )
        );
        // This also applies to favourite-toggle tiles, so a label with an empty link cannot be
        // tapped at all.
        tile.setEnabled(!TextUtils.isEmpty(label.link));
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (favorite != null) {
                    // When the user is not logged in the tap does nothing, and failures are
                    // ignored without any message.
                    if (CartSession.getInstance().isLoggedIn()) {
                        ApiCallback<CollectionApiStatus> callback = new ApiCallback<CollectionApiStatus>() {
                            @Override
                            public void onFailure(int statusCode, @Nullable CollectionApiStatus responseBody) {
                            }

                            @Override
                            public void onSuccess(@NonNull CollectionApiStatus result) {
                                // favorite true means the store was just removed, so the message
                                // reports removal.
                                String message = favorite
                                    ? new BaseBindingResources().store_checkin_removed_to_favorites
                                    : new BaseBindingResources().store_checkin_added_to_favorites;
                                ToastHelper.makeToast(view.getContext(), message, Toast.LENGTH_SHORT).show();
                                // Flips the current flag rather than deriving it from favorite,
                                // then redraws so bindCheckInLayout picks the other label.
                                favoriteToggled = !favoriteToggled;
                                notifyDataSetChanged();
                            }
                        };
                        if (favorite) {
                            CollectionModel.getInstance().deleteFavoriteStore(storeListView.storeNo, callback);
                        } else {
                            CollectionModel.getInstance().createFavoriteStore(storeListView.storeNo, callback);
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(label.link)) {
                        return;
                    }
                    // Only links that start with this prefix are tracked as taps before
                    // navigation.
                    if (label.link.startsWith("http://chirashi.shop.example/")) {
                        new GoogleAnalyticsTracker()
                            .trackTap(label.link, String.format("/stores/%s/", storeListView.storeNo), false);
                    }
                    Uri uri = buildSchemeUri(label.link);
                    storeListView.transitionManager.handleUri(uri);
                }
            }
        });
    }

    @NonNull
    private Uri buildSchemeUri(@NonNull String link) {
        // チェックイン中の店舗番号をリンク先のURLに埋め込む
        CheckInStore checkInStore = CheckInManager.getInstance().getCheckedInStore();
        // The host is read before the placeholder replacement, so the replacement cannot change
        // which branches apply.
        String linkHost = Uri.parse(link).getHost();
        if ((TextUtils.equals(linkHost, Uri.parse("shopapp://store_detail").getHost())
            || TextUtils.equals(linkHost, Uri.parse("shopapp://inventory").getHost())
            || TextUtils.equals(linkHost, Uri.parse("shopapp://inventory_store").getHost()))
            && checkInStore != null) {
            link = link.replace("__CHECK_IN_STORE_NO__", checkInStore.getStoreNo());
        }
        WebSchemeHandler.UrlBuilder urlBuilder = new WebSchemeHandler.UrlBuilder(link);

        // チェックイン状態を付与
        if ((TextUtils.equals(linkHost, Uri.parse("shopapp://inventory").getHost())
            || TextUtils.equals(linkHost, Uri.parse("shopapp://inventory_store").getHost()))
            && checkInStore != null) {
            // Only the inventory hosts receive the check-in query; store_detail gets just the
            // placeholder replacement.
            checkInStore.addQueryTo(urlBuilder);
        }
        if (TextUtils.equals(linkHost, Uri.parse("shopapp://itemsearch").getHost())) {
            // titleが指定されてない場合は注釈を適用
            if (Uri.parse(link).getQueryParameter("title") == null) {
                BaseBindingResources rsc = new BaseBindingResources();
                urlBuilder.appendParam("title", rsc.store_checkin_pay_at_store);
            }
        }
        return urlBuilder.build();
    }

    @NonNull
    private View bindCheckInLayout(@NonNull CheckInItem item, @Nullable View view, ViewGroup parent) {
        ItemTileView tile;
        if (view instanceof ItemTileView) {
            tile = (ItemTileView) view;
        } else {
            tile = new ItemTileView(parent.getContext());
            view = tile;
        }
        CheckInLayout.Result.Icon icon = item.getCheckInLayoutIcon();
        CheckInLayout.Result.Icon.LabelDetail label;
        Boolean favorite;
        // A single label is a plain link tile. With two or more labels, only the first two entries
        // are ever used, and favoriteToggled selects between them.
        if (icon.label_detail.length == 1) {
            label = icon.label_detail[0];
            favorite = null;
        } else {
            int labelIndex = favoriteToggled ? 1 : 0;
            label = icon.label_detail[labelIndex];
            favorite = labelIndex == 1;
        }
        bindLabel(tile, label, favorite, icon);
        return view;
    }

    @NonNull
    private View bindIncludeArea(@NonNull CheckInItem item, @Nullable View view, ViewGroup parent, IncludeAreaLayout.Results.IncludeAreaColumn[] include_area, int xIndex) {
        LinearLayout linearLayout = new LinearLayout(parent.getContext());
        String gaPageName = String.format("/stores/%s/", storeListView.storeNo);
        IncludeAreaRenderer.getInstance().render(linearLayout, transitionManager, include_area, gaPageName, xIndex);
        return linearLayout;
    }

    @NonNull
    private View bindStoreImage(@NonNull CheckInItem item, @Nullable View view, ViewGroup parent) {
        AspectRatioImageView img;
        if (view instanceof AspectRatioImageView) {
            img = (AspectRatioImageView) view;
        } else {
            img = new AspectRatioImageView(parent.getContext());
            view = img;
        }
        String storeImageUrl = item.getStoreImageUrl();
        // With a null URL a recycled image view keeps whatever image it last showed.
        if (storeImageUrl != null) {
            img.setImageURI(storeImageUrl);
        }
        return view;
    }

    @Override
    public int getContentCount() {
        return storeListView.getIntegratedList().size();
    }

    @Override
    public View getContentView(int position, View view, ViewGroup parent) {
        CheckInItem item = (CheckInItem) getContentItem(position);
        switch (item.getKind()) {
            case StoreImage:
                return bindStoreImage(item, view, parent);
            case CheckInLayout:
                return bindCheckInLayout(item, view, parent);
            case StoreNewsLabel:
                return bindStoreNewsLabel(item, view, parent);
            case StoreNewsData:
                return bindStoreNewsView(item, view, parent);
            // Kinds without a case, such as IncludeArea, get the passed view back unchanged, which
            // may be null.
            default:
                return view;
        }
    }

    @Override
    protected IncludeAreaLayout.Results.IncludeAreaColumn[][] getRowColumns(int xIndex) {
        CheckInItem checkInItem = (CheckInItem) getContentItem(xIndex);
        // A null item gives null columns to the base adapter.
        if (checkInItem == null) {
            return null;
        }
        return checkInItem.getIncludeArea();
    }

    @Override
    public View getColumnView(int xIndex, View view, ViewGroup parent, int yIndex, IncludeAreaLayout.Results.IncludeAreaColumn[] include_area) {
        CheckInItem item = (CheckInItem) getContentItem(xIndex);
        return bindIncludeArea(item, view, parent, include_area, yIndex);
    }

    @Override
    public Object getContentItem(int position) {
        return storeListView.getIntegratedList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list content shifts.
        return position;
    }

    @Override
    protected boolean isIncludeAreaItem(int position) {
        return ((CheckInItem) getContentItem(position)).getKind() == CheckInItem.ItemKind.IncludeArea;
    }

    /**
     * Only the first result's order list is checked, for a "store_news" entry; with no layout
     * loaded the answer is false.
     */
    public boolean hasStoreNews() {
        if (storeListView.checkInLayout == null) {
            return false;
        }
        String[] order = storeListView.checkInLayout.results[0].order;
        for (String area : order) {
            if (TextUtils.equals(area, "store_news")) {
                return true;
            }
        }
        return false;
    }
}
