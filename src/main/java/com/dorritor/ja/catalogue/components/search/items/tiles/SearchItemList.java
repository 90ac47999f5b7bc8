/*
 * Holds the state of a paged item search and feeds a list adapter from it. setup builds the sort
 * options and stores the adapter, and it must run before any search. searchItemsInternal builds
 * each request from the saved offset, the search word, the chosen sort and the category. Its
 * callback appends the returned items, pairing each with its catalogue entry, and then marks
 * favourites. The scroll and sort listeners start further pages or a fresh search, and adding or
 * deleting a favourite rereads the summary that sets those marks. A counter drops answers to
 * superseded searches, and a lock guards the item list and summary while callbacks change them.
 */
package com.dorritor.ja.catalogue.components.search.items.tiles;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.Config;
import com.dorritor.ja.catalogue.pdp.PdpTypeHolder;
import com.dorritor.ja.catalogue.components.check_in.CheckInManager;
import com.dorritor.ja.catalogue.components.common.DeepLinkHelper;
import com.dorritor.shop.catalogue.components.search.items.SearchItemsApi;
import com.dorritor.ja.catalogue.databinding.SearchResultView;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.catalog.ItemList;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchParameters;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchedItems;
import com.dorritor.ja.catalogue.models.api.collection.CollectionApiStatus;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.collection.Summary;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.catalogue.presentation.TransitionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 検索結果アイテムリスト.
 */
public class SearchItemList extends PdpTypeHolder {

    /**
     * ソートするオプション.
     */
    private static class SortOrder {

        /**
         * Text shown in the sort picker; getSortDisplayArray returns these labels in list order,
         * so a label's position is its sort index.
         */
        public final String label;

        public final SearchParameters.SortField sortField;

        public final SearchParameters.SortDirection sortDirection;

        /**
         * コンストラクタ.
         */
        public SortOrder(@NonNull String label, @NonNull SearchParameters.SortField sortField, @NonNull SearchParameters.SortDirection sortDirection) {
            super();
            this.label = label;
            this.sortField = sortField;
            this.sortDirection = sortDirection;
        }
    }
    /**
     * One result row: the search hit, the catalogue entry with the same onlineID (null when none
     * matched), and whether the hit's default SKU is in the favourite summary.
     */
    public static class ResultItem implements Serializable {
        public SearchedItems.Item item;
        public ItemList.Item catalogItem;
        public boolean favorite;

        public ResultItem(@NonNull SearchedItems.Item item, @Nullable ItemList.Item catalogItem, boolean favorite) {
            this.item = item;
            this.catalogItem = catalogItem;
            this.favorite = favorite;
        }
    }
    /**
     * Values a request had before searchItemsInternal overwrote them (start, q, sort, order,
     * onlineCategory); onFailure copies them back, and a successful answer sets this to null.
     */
    SearchParameters mTmpSearchItemParameters;

    /**
     * Parameters of the last successful search; the scroll and sort listeners resend this same
     * object for later pages.
     */
    SearchParameters searchItemParameters;

    SearchedItems mSearchedItems;

    SearchedItems.Facet mFacet;

    SearchedItems.Aggregations mAggregations;

    ItemList mCatalogItems;

    /**
     * Transient fields are skipped by Java serialization, so after deserialization setup must run
     * again before a search or a listener callback uses the adapter or sort list.
     */
    private transient SearchItemAdapter mAdapter;

    private transient ItemResultsFactory.SearchArguments mArguments;

    /**
     * True from sending a search until the callback for that same search arrives; the scroll
     * listener starts no new page while it is set.
     */
    private transient boolean mIsBusy;

    /** Counts the searches sent; only the answer to the latest one is applied. */
    private transient int mSearchCount;

    private transient TransitionManager mTransitionManager;

    private transient String mSearchWord;

    private transient List<SortOrder> mSortOrders;

    private Summary mSummaryItems;

    private final transient Object mLock = new Object();

    private boolean mIsInTab;

    final List<ResultItem> mItems = new ArrayList<>();

    /**
     * Total hit count from the server; clear() sets it to -1, and setupResultMessage shows nothing
     * while it stays -1.
     */
    private int mTotal;

    /**
     * Offset of the next page, the sum of the server counts received since the last reset; a
     * positive value replaces the request's start.
     */
    private int mStart;

    /**
     * Index into mSortOrders; 0 is the first option that setup adds (Online, Asc).
     */
    private int mSortIndex = 0;

    /**
     * First visible row and its top offset in pixels, saved when scrolling stops and restored by
     * setSelectionFromTop.
     */
    private int mListScrollPosition;
    private int mListScrollTopPosition;

    public SearchItemList() {
    }

    /**
     * Builds from an already fetched first page, so the offset starts at that page's count. For
     * example, count 20 and total 100 give mStart 20, and hasNext stays true until 100.
     */
    public SearchItemList(@NonNull SearchedItems searchedItems, @Nullable ItemList catalogItems) {
        mSearchedItems = searchedItems;
        mFacet = searchedItems.facet;
        mAggregations = searchedItems.aggregations;

        mCatalogItems = catalogItems;

        mTotal = searchedItems.total;
        mStart = searchedItems.count;

        setSearchedItems(searchedItems, catalogItems);
    }

    /**
     * Returns to the empty state; total -1 hides the result message until the next answer sets it.
     */
    private void clear() {
        mTotal = -1;
        mStart = 0;
        mListScrollPosition = 0;
        mListScrollTopPosition = 0;
        mSearchedItems = null;
        mCatalogItems = null;
        mItems.clear();
    }

    /**
     * True before any result has arrived or while the offset is below the total; for example,
     * start 100 of total 100 stops paging.
     */
    private boolean hasNext() {
        return mSearchedItems == null || mStart < mSearchedItems.total;
    }

    /**
     * Changes the caller's parameter object in place and reads mSortOrders, so setup must have run
     * first.
     */
    private void searchItemsInternal(@NonNull final SearchParameters searchParameters, @NonNull final SearchResultView resultView) {
        mIsBusy = true;
        // Each request takes the next number; both callbacks compare it with the counter so that
        // only the newest request is applied.
        final int searchCount = ++mSearchCount;

        // 保持する
        if (mTmpSearchItemParameters == null) {
            mTmpSearchItemParameters = new SearchParameters();
        }
        // The locale always comes from Config, whatever the caller set.
        searchParameters.locale = Config.getInstance().getLocale();

        // サーバーへ状態を同期する
        if (mStart > 0) {
            // When paging, the saved offset replaces the request's start, and the previous start
            // is kept for rollback.
            mTmpSearchItemParameters.start = searchParameters.start;
            searchParameters.start = mStart;
        }
        // A non-empty search word from setup always overrides the request's q.
        if (!TextUtils.isEmpty(mSearchWord)) {
            mTmpSearchItemParameters.q = searchParameters.q;
            searchParameters.q = mSearchWord;
        }
        mTmpSearchItemParameters.sort = searchParameters.sort;
        mTmpSearchItemParameters.order = searchParameters.order;

        // スキームパラメータ.
        int index;
        // A sort from scheme parameters wins only if it matches an offered option; its index then
        // becomes the selection, and clearing the flag makes later pages follow mSortIndex.
        // Otherwise the selected option overwrites sort and order. For example, Price Desc while
        // checked in is not offered, so findSortIndex returns -1 and the selected option is used.
        if (searchParameters.hasSchemeSearchParameters && searchParameters.sort != null && searchParameters.order != null
                && (index = findSortIndex(searchParameters.sort, searchParameters.order)) >= 0) {
            mSortIndex = index;
            searchParameters.hasSchemeSearchParameters = false;
        } else {
            SortOrder sortOrder = mSortOrders.get(mSortIndex);
            searchParameters.sort = sortOrder.sortField;
            searchParameters.order = sortOrder.sortDirection;
        }

        // The small category from the arguments only fills an empty onlineCategory; a category the
        // caller set is kept.
        if (mArguments != null && !TextUtils.isEmpty(mArguments.smallCategoryId) && TextUtils.isEmpty(searchParameters.onlineCategory)) {
            searchParameters.onlineCategory = mArguments.smallCategoryId;
            mTmpSearchItemParameters.onlineCategory = searchParameters.onlineCategory;
        }

        SearchItemsApi.searchItemsInternal(searchParameters, new SearchItemsApi.SearchCallback() {

            @Override
            public void onSuccess(SearchedItems searchedItems, ItemList catalogItems) {
                // A stale answer is dropped without touching mIsBusy, which belongs to the newer
                // request still running.
                if (searchCount != mSearchCount) {
                    // a later search (e.g. another sort) has replaced this one
                    return;
                }
                synchronized (mLock) {
                    // 検索結果が返ってきた
                    mTmpSearchItemParameters = null;
                    searchItemParameters = searchParameters;
                    // An offset of 0 means the first page of a new search. clear() also resets the
                    // total and the saved scroll position, and notifying here lets the list show
                    // empty before it is refilled.
                    if (mStart == 0) {
                        // リストを初期化
                        clear();
                        mAdapter.notifyDataSetChanged();
                    }
                    mSearchedItems = searchedItems;
                    mCatalogItems = catalogItems;
                    setSearchedItems(searchedItems, catalogItems);
                    updateFavoriteItems();
                }
                // The total and message are set outside the lock, after the items have been
                // appended.
                mTotal = searchedItems.total;
                setupResultMessage(resultView);
                // by the server's count: items without an onlineID are not listed
                mStart += searchedItems.count;
                mIsBusy = false;
            }

            @Override
            public void onFailure(int error) {
                if (searchCount != mSearchCount) {
                    return;
                }
                // If no search has ever succeeded, the state falls back to the first page and the
                // first sort option.
                if (searchItemParameters == null) {
                    // 初期化
                    mStart = 0;
                    mSortIndex = 0;
                } else {
                    // 元の状態に戻す
                    searchItemParameters.start = mTmpSearchItemParameters.start;
                    searchItemParameters.q = mTmpSearchItemParameters.q;
                    searchItemParameters.sort = mTmpSearchItemParameters.sort;
                    searchItemParameters.order = mTmpSearchItemParameters.order;
                    searchItemParameters.onlineCategory = mTmpSearchItemParameters.onlineCategory;
                    // The offset returns to the start value saved before the request replaced it.
                    mStart = mTmpSearchItemParameters.start;
                    // Reselects the option whose field and direction match the restored sort. If
                    // none matches, mSortIndex keeps its value; with duplicate options the last
                    // match would win.
                    for (int i = 0; i < mSortOrders.size(); i++) {
                        if (mSortOrders.get(i).sortField == searchItemParameters.sort
                                && mSortOrders.get(i).sortDirection == searchItemParameters.order) {
                            mSortIndex = i;
                        }
                    }
                }
                mIsBusy = false;
            }
        });
    }

    /**
     * Appends one ResultItem per hit that has an onlineID, with favourite false until
     * updateFavoriteItems runs. A null items list adds nothing, and skipped hits make mItems
     * shorter than the server count. A null catalogueItems leaves every catalogue entry null, and
     * if several entries share an onlineID, the last one wins.
     */
    private void setSearchedItems(@NonNull SearchedItems searchedItems, @Nullable ItemList catalogItems) {
        if (searchedItems.items == null) {
            return;
        }

        for (SearchedItems.Item searchedItem : searchedItems.items) {
            if (searchedItem.onlineID == null) {
                continue;
            }

            ItemList.Item targetCatalogItem = null;
            if (catalogItems != null) {
                for (ItemList.Item catalogItem : catalogItems.items) {
                    if (searchedItem.onlineID.equals(catalogItem.onlineID)) {
                        targetCatalogItem = catalogItem;
                    }
                }
            }
            mItems.add(new ResultItem(searchedItem, targetCatalogItem, false));
        }
    }

    /**
     * The favourite key is onlineID, "-", then the default SKU's colorCode; for example "A1" with
     * colour "09" gives "A1-09", matched against each onlineStore Id. Rows with no default SKU or
     * onlineID keep their current flag. Both branches notify the adapter, so mAdapter must be set.
     */
    private void updateFavoriteItems() {
        synchronized (mLock) {
            if (mSummaryItems != null && mSummaryItems.item != null && mSummaryItems.item.onlineStore != null) {
                for (ResultItem resultItem : mItems) {
                    final SearchedItems.Item.SKU defaultSku = resultItem.item.getDefaultSKUObject();
                    if (defaultSku != null && resultItem.item.onlineID != null) {
                        final String targetOnlineId = resultItem.item.onlineID + "-" + defaultSku.colorCode;
                        resultItem.favorite = false;
                        for (Summary.Item.OnlineStore onlineStore : mSummaryItems.item.onlineStore) {
                            if (onlineStore.Id.equals(targetOnlineId)) {
                                resultItem.favorite = true;
                                break;
                            }
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // お気に入り情報がない場合はすべて解除する.
                for (ResultItem resultItem : mItems) {
                    resultItem.favorite = false;
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * お気に入りを削除する
     */
    public void deleteFavoriteItem(String onlineId) {
        // On success the summary is reread, which refreshes every favourite flag; errors are
        // ignored and leave the flags as they were.
        CollectionModel.getInstance().deleteFavoriteItem(onlineId, new ApiCallback<CollectionApiStatus>() {
            @Override
            public void onSuccess(@NonNull CollectionApiStatus collectionApiStatus) {
                synchronized (mLock) {
                    updateSummary();
                }
            }

            @Override
            public void onError(int errorType, @Nullable CollectionApiStatus error) {

            }
        });
    }

    /**
     * Returns the first option whose field and direction both match, or -1 when none does, for
     * example a price sort while checked in.
     */
    public int findSortIndex(SearchParameters.SortField sortField, SearchParameters.SortDirection direction) {
        for (int i = 0; i < mSortOrders.size(); i++) {
            SortOrder sortOrder = mSortOrders.get(i);
            if (sortOrder.sortField.equals(sortField) && sortOrder.sortDirection.equals(direction)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ソートするの配列文字列を取得する.
     */
    @NonNull
    public String[] getSortDisplayArray() {
        // Built fresh on each call, in the same order as the indices used by getSortSelectedIndex
        // and setSortSelectedIndex.
        String[] array = new String[mSortOrders.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = mSortOrders.get(i).label;
        }
        return array;
    }

    /**
     * 現在選択されたインデックスを取得する.
     */
    public int getSortSelectedIndex() {
        return mSortIndex;
    }

    public boolean hasData() {
        // Counts only listed rows, so a page whose hits all lack an onlineID still reports no
        // data.
        return !mItems.isEmpty();
    }

    /**
     * お気に入りを追加する
     */
    public void postFavoriteItem(String onlineId) {
        // Same flow as deleteFavoriteItem: success rereads the summary, and an error changes
        // nothing.
        CollectionModel.getInstance().createFavoriteItem(onlineId, new ApiCallback<CollectionApiStatus>() {
            @Override
            public void onSuccess(@NonNull CollectionApiStatus collectionApiStatus) {
                synchronized (mLock) {
                    updateSummary();
                }
            }

            @Override
            public void onError(int errorType, @Nullable CollectionApiStatus error) {

            }
        });
    }

    /**
     * お気に入り情報を取得する
     */
    public void readFavoriteItem() {
        // Same request and handling as updateSummary: the summary is stored and the flags are
        // recomputed under the lock.
        CollectionModel.getInstance().readSummary(CollectionModel.SummaryType.ITEM, new ApiCallback<Summary>() {
            @Override
            public void onSuccess(@NonNull Summary summary) {
                synchronized (mLock) {
                    mSummaryItems = summary;
                    updateFavoriteItems();
                }
            }

            @Override
            public void onError(int errorType, @Nullable Summary error) {

            }
        });
    }

    /**
     * アイテムを検索する.
     * @param resultView 結果表示用View.
     */
    public void searchItems(@NonNull final SearchResultView resultView) {
        // Uses a fresh parameter object but keeps mStart. Called from the scroll listener, it
        // continues from the current offset; otherwise it starts from wherever the offset stands.
        searchItemsInternal(new SearchParameters(), resultView);
    }

    /**
     * アイテムを検索する
     */
    public void searchItems(@NonNull final SearchParameters searchParameters, @NonNull final SearchResultView resultView) {
        // Resetting the offset makes the answer clear the list and replace it rather than append.
        mStart = 0;
        // 状態を保持
        mTmpSearchItemParameters = searchParameters;
        searchItemsInternal(searchParameters, resultView);
    }

    public void setIsInTab(boolean isInTab) {
        this.mIsInTab = isInTab;
    }

    public void setOnItemClickListener(@NonNull ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks do nothing while the cached item_detail_base_url setting is empty.
                if (TextUtils.isEmpty(MobileAppModel.getInstance().getCachedStart().get("item_detail_base_url"))) {
                    return;
                }
                // The cast expects every row view the adapter returns to be a SearchResultTile.
                final SearchResultTile resultTile = (SearchResultTile) view;
                final ItemInfo itemInfo = resultTile.getItemInfo();
                // 遷移アニメーション
                int type = 2;
                // Inside a tab the transition type stays 2; elsewhere it comes from the cached
                // item_search_transition_type setting.
                if (!mIsInTab) {
                    type = MobileAppModel.getInstance().getCachedStart().getInt("item_search_transition_type");
                }

                Uri linkUri = null;
                // mPDPType picks the link builder: "catalog" gives a deep link and "ec" gives a
                // product URI. Any other type, or a null link, means no navigation.
                if (mPDPType.equals("catalog")) {
                    linkUri = DeepLinkHelper.buildDeepLink(itemInfo.getOnlineId(), type);
                } else if (mPDPType.equals("ec")) {
                    linkUri = DeepLinkHelper.buildProductUri(itemInfo.getOnlineId(), type);
                }
                if (linkUri == null) {
                    return;
                }

                // 画面遷移.
                mTransitionManager.handleUri(linkUri);
            }
        });
    }

    public void setOnScrollListener(@NonNull ListView listView, @NonNull final SearchResultView resultView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible; for example, 20 rows with first 15 and 5
                // visible gives 20. Because onScroll repeats while scrolling, mIsBusy keeps it
                // from sending the same page twice.
                if (totalItemCount == firstVisibleItem + visibleItemCount) {
                    // 次のアイテムを取得する
                    if (!mIsBusy && hasNext()) {
                        // Before any success there are no saved parameters, so a fresh search is
                        // sent from the current offset.
                        if (searchItemParameters == null) {
                            searchItems(resultView);
                        } else {
                            searchItemsInternal(searchItemParameters, resultView);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The position is read only once the list is at rest; the first child's top can be
                // negative when that row is partly scrolled off.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // スクロールしたときはポジションを記録する
                    mListScrollPosition = view.getFirstVisiblePosition();
                    View child = view.getChildAt(0);
                    mListScrollTopPosition = (child == null) ? 0 : (child.getTop());
                }
            }
        });
    }

    /**
     * 記録した位置を戻す.
     */
    public void setSelectionFromTop(@NonNull ListView listView) {
        listView.setSelectionFromTop(mListScrollPosition, mListScrollTopPosition);
    }

    /**
     * 現在選択されたインデックスを指定する.
     */
    public void setSortSelectedIndex(int index, @NonNull SearchResultView resultView) {
        // Choosing the current index does nothing; otherwise the offset returns to 0 so that the
        // answer replaces the list with the new order.
        if (mSortIndex != index) {
            mSortIndex = index;
            mStart = 0;
            if (searchItemParameters == null) {
                searchItems(resultView);
            } else {
                // Since mStart is 0, searchItemsInternal does not replace this start, so the
                // request goes out with -1.
                searchItemParameters.start = -1;
                searchItemsInternal(searchItemParameters, resultView);
            }
        }
    }

    /**
     * Adapterと関連する値を設定する.
     */
    public void setup(@NonNull TransitionManager transitionManager, @NonNull SearchItemAdapter adapter,
                      @Nullable String searchWord, @Nullable ItemResultsFactory.SearchArguments arguments) {
        // Must run before any search or listener callback, since those use the adapter, transition
        // manager and sort list set here.
        mTransitionManager = transitionManager;
        mAdapter = adapter;
        mSearchWord = searchWord;
        mArguments = arguments;

        // ソートするのオプションを listから構築する
        BaseBindingResources r = new BaseBindingResources();
        mSortOrders = new ArrayList<>();
        mSortOrders.add(new SortOrder(r.search_sort_by_recommendation, SearchParameters.SortField.Online, SearchParameters.SortDirection.Asc));
        mSortOrders.add(new SortOrder(r.search_sort_by_new_arrival, SearchParameters.SortField.SalesStart, SearchParameters.SortDirection.Desc));
        // The price sorts exist only when not checked in, so indices 2 and 3 are valid only then
        // and any saved index must stay below the list size.
        if (!CheckInManager.getInstance().isCheckedIn()) {
            mSortOrders.add(new SortOrder(r.search_sort_by_price_ascending, SearchParameters.SortField.Price, SearchParameters.SortDirection.Asc));
            mSortOrders.add(new SortOrder(r.search_sort_by_price_descending, SearchParameters.SortField.Price, SearchParameters.SortDirection.Desc));
        }
    }

    /**
     * 検索結果を表示する.
     * @param resultView 結果表示用View.
     */
    public void setupResultMessage(@NonNull SearchResultView resultView) {
        // リソースを表示する
        if (mTotal != -1) {
            // The result text is formatted from the search_result resource with the total hit
            // count as its argument.
            resultView.setResultMessage(String.format(new BaseBindingResources().search_result, mTotal));
        }
    }

    public void updateSummary() {
        CollectionModel.getInstance().readSummary(CollectionModel.SummaryType.ITEM, new ApiCallback<Summary>() {
            @Override
            public void onSuccess(@NonNull Summary summary) {
                synchronized (mLock) {
                    mSummaryItems = summary;
                    updateFavoriteItems();
                }
            }

            @Override
            public void onError(int errorType, @Nullable Summary error) {

            }
        });
    }
}
