/*
 * Drives the data of the checked-in store screen. setup stores the store number and a completion
 * callback and fires four independent requests. Each answer, success or failure, counts down a
 * shared counter, and the last answer rebuilds the row list in the layout's order, tells the
 * adapter and runs the callback. The object is Serializable so its loaded data and scroll position
 * survive view re-creation; the adapter, transition manager and callback are transient and must be
 * set again. Pull to refresh reruns the same load, and a separate summary request marks whether
 * the store is a favourite.
 */
package com.dorritor.ja.catalogue.components.check_in;

import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.collection.Summary;
import com.dorritor.ja.catalogue.models.api.mobileapp.CheckInLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.store.StoreDetailRequest;
import com.dorritor.ja.catalogue.models.api.store.StoreDetails;
import com.dorritor.ja.catalogue.models.api.store.StoreModel;
import com.dorritor.ja.catalogue.models.api.store_news.StoreNewsModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads and holds the contents of the checked-in store screen (check-in layout, store details,
 * store news and include area) as one list ordered by the layout's "order", keeps the scroll
 * position across view re-creation, and tracks whether the store is a favourite.
 */
public class StoreListView implements Serializable {

    /** The requests setup() waits for: layout, store details, store news, include area. */
    private static final int REQUESTS = 4;

    String storeNo;
    transient TransitionManager transitionManager;
    @Nullable
    CheckInLayout checkInLayout;
    @Nullable
    private StoreDetails.Result store;
    @Nullable
    private Chirashi storeNews;
    @Nullable
    private IncludeAreaLayout.Results.IncludeAreaColumn[][] includeArea;
    @NonNull
    private List<CheckInItem> integratedList = new ArrayList<>();
    private transient CheckInAdapter adapter;
    private transient Runnable onLoaded;
    /**
     * Requests still outstanding in the current load; each load resets it to REQUESTS.
     */
    private int pending;
    /**
     * Saved scroll position, restored by setSelectionFromTop: the adapter index of the first
     * visible row and, on the next field, its top offset in pixels. Both are 0 on a new object.
     */
    private int firstVisiblePosition;
    private int firstVisibleTop;
    /**
     * Gate for the favourite summary callback; turning it off through setSummaryRequested drops a
     * late answer.
     */
    private boolean summaryRequested;

    public StoreListView() {
    }

    /** Sets the adapter that draws this list and gives it this list. */
    public void setAdapter(@NonNull CheckInAdapter adapter) {
        this.adapter = adapter;
        // The adapter gets a back reference so it can read getIntegratedList and the other
        // getters.
        adapter.setStoreListView(this);
    }

    public void setTransitionManager(@NonNull TransitionManager tm) {
        this.transitionManager = tm;
    }

    /** Stores the store number and loads the contents; onLoaded runs on the main thread when done. */
    public void setup(@NonNull String storeNo, @NonNull Runnable onLoaded) {
        // If no adapter is set when the last answer arrives, only the callback runs. An adapter
        // set later reads the built list through getIntegratedList.
        this.storeNo = storeNo;
        this.onLoaded = onLoaded;
        load();
    }

    private void load() {
        // The counter is set before any request is made, so even an immediate answer counts down
        // from 4.
        pending = REQUESTS;
        MobileAppModel.getInstance().getCheckInLayout(new ApiCallback<CheckInLayout>() {
            @Override
            public void onSuccess(@NonNull CheckInLayout body) {
                checkInLayout = body;
                answered();
            }

            @Override
            public void onFailure(int statusCode, @Nullable CheckInLayout body) {
                // A failure leaves the previous value in place, so a failed refresh keeps the last
                // loaded layout; the other three requests behave the same way.
                answered();
            }
        });
        final StoreDetailRequest request = new StoreDetailRequest();
        request.storeNo = parseStoreNo();
        StoreModel.getInstance().getStoreDetails(request, new ApiCallback<StoreDetails>() {
            @Override
            public void onSuccess(@NonNull StoreDetails body) {
                // Only the first details entry is used. An empty result clears the store, so
                // getStoreName falls back to "".
                store = body.result != null && body.result.length > 0 ? body.result[0] : null;
                answered();
            }

            @Override
            public void onFailure(int statusCode, @Nullable StoreDetails body) {
                answered();
            }
        });
        StoreNewsModel.getInstance().readStoreNews(parseStoreNo(), new ApiCallback<Chirashi>() {
            @Override
            public void onSuccess(@NonNull Chirashi body) {
                // An id of 0 counts as no news, which buildList then leaves out.
                storeNews = body.id != 0 ? body : null;
                answered();
            }

            @Override
            public void onFailure(int statusCode, @Nullable Chirashi body) {
                answered();
            }
        });
        MobileAppModel.getInstance().getIncludeAreaLayout(new ApiCallback<IncludeAreaLayout>() {
            @Override
            public void onSuccess(@NonNull IncludeAreaLayout body) {
                // Only the chirashi_storenews grid of the first result is kept.
                includeArea = body.results != null && body.results.length > 0 ? body.results[0].chirashi_storenews : null;
                answered();
            }

            @Override
            public void onFailure(int statusCode, @Nullable IncludeAreaLayout body) {
                answered();
            }
        });
    }

    private int parseStoreNo() {
        try {
            // A non-numeric store number is sent as 0 to both store requests.
            return Integer.parseInt(storeNo);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void answered() {
        // The list is rebuilt only when the counter reaches 0, which is the fourth answer of a
        // load.
        if (--pending > 0) {
            return;
        }
        // The list is replaced, not mutated, and the adapter is then notified so it reads the new
        // rows.
        integratedList = buildList();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (onLoaded != null) {
            onLoaded.run();
        }
    }

    /** The rows in the layout's order: store_image, icons, store_news and include_area. */
    @NonNull
    private List<CheckInItem> buildList() {
        final List<CheckInItem> list = new ArrayList<>();
        // Without a layout or its order nothing is shown, even if the details or the news loaded.
        if (checkInLayout == null || checkInLayout.results == null || checkInLayout.results.length == 0
                || checkInLayout.results[0].order == null) {
            return list;
        }
        final CheckInLayout.Result layout = checkInLayout.results[0];
        // Area names are matched exactly, unknown names are skipped, and a name listed twice adds
        // its rows twice. For example, the order ["icons", "store_image"] puts the icon tiles
        // above the store photo.
        for (String area : layout.order) {
            switch (area) {
                case "store_image":
                    if (store != null && store.image_url != null) {
                        list.add(CheckInItem.storeImage(store.image_url));
                    }
                    break;
                case "icons":
                    if (layout.icons != null) {
                        for (CheckInLayout.Result.Icon icon : layout.icons) {
                            // Icons without label_detail entries are left out.
                            if (icon.label_detail != null && icon.label_detail.length > 0) {
                                list.add(CheckInItem.checkInLayout(icon));
                            }
                        }
                    }
                    break;
                case "store_news":
                    if (storeNews != null) {
                        list.add(CheckInItem.storeNewsData(storeNews));
                    }
                    break;
                case "include_area":
                    // An empty grid adds no row.
                    if (includeArea != null && includeArea.length > 0) {
                        list.add(CheckInItem.includeArea(includeArea));
                    }
                    break;
                default:
                    break;
            }
        }
        return list;
    }

    /** The store's name, "" until the details are loaded. */
    public String getStoreName() {
        return store != null && store.store_name != null ? store.store_name : "";
    }

    @NonNull
    public List<CheckInItem> getIntegratedList() {
        return integratedList;
    }

    /** Scrolls the list to the saved position. */
    public void setSelectionFromTop(@NonNull ListView listView) {
        // Restores the position recorded by the scroll listener; on a new object this is the top
        // of the list.
        listView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
    }

    /** Records the scroll position of the list. */
    public void setOnScrollListener(@NonNull ListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisiblePosition = firstVisibleItem;
                // The first child's top is 0 or negative when it is partly scrolled off. An empty
                // list records 0.
                firstVisibleTop = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : 0;
            }
        });
    }

    /** Pull to refresh reloads the contents. */
    public void setOnRefreshListener(@NonNull final SwipeRefreshLayout layout) {
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The current callback is wrapped for one load. When the reload finishes, the
                // wrapper stops the spinner, puts the original callback back and runs it, so later
                // loads behave as before.
                final Runnable done = onLoaded;
                onLoaded = new Runnable() {
                    @Override
                    public void run() {
                        layout.setRefreshing(false);
                        onLoaded = done;
                        if (done != null) {
                            done.run();
                        }
                    }
                };
                load();
            }
        });
    }

    /** While false, an arriving favourite summary is ignored. */
    public void setSummaryRequested(boolean requested) {
        summaryRequested = requested;
    }

    /** Reads the favourite stores and tells the adapter whether this store is one. */
    public void getFavoriteStore() {
        summaryRequested = true;
        CollectionModel.getInstance().readSummary(CollectionModel.SummaryType.STORE, new ApiCallback<Summary>() {
            @Override
            public void onSuccess(@NonNull Summary body) {
                // A summary arriving after setSummaryRequested(false), or before an adapter is
                // set, is dropped.
                if (!summaryRequested || adapter == null) {
                    return;
                }
                boolean favorite = false;
                if (body.store != null) {
                    for (Summary.Store s : body.store) {
                        // The store number is compared as a string with each favourite's Id. Any
                        // match marks the store as a favourite, and null entries are skipped.
                        if (s != null && storeNo != null && storeNo.equals(s.Id)) {
                            favorite = true;
                        }
                    }
                }
                adapter.setFavorite(favorite);
            }
        });
    }
}
