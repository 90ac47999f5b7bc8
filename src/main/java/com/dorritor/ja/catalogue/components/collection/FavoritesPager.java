/*
 * Holds the paged list of favorite entries for one favorites category and drives its loading.
 * Subclasses fetch pages in readFavorites and hand each response to updateContents, which replaces
 * or appends CollectionHolder rows and pushes them to the adapter. It then chains an update-check
 * read, a summary read, or the end of the busy state. readSummary fetches the favorited ids so
 * isFavorite can mark rows, then calls updateFavoriteStatus. A busy flag guarded by mBusyLock
 * gates loading: waitIfNeeded defers a read until it clears, and the scroll listener asks for the
 * next page only while idle and rows remain.
 */
package com.dorritor.ja.catalogue.components.collection;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dorritor.ja.catalogue.components.collection.favorite_item.FavoriteItemHelper;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.collection.FavoriteItems;
import com.dorritor.ja.catalogue.models.api.collection.FavoriteStores;
import com.dorritor.ja.catalogue.models.api.collection.FavoriteStyles;
import com.dorritor.ja.catalogue.models.api.collection.Favorites;
import com.dorritor.ja.catalogue.models.api.collection.Summary;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * お気に入り一覧のページャーでする関連のクラス
 *
 * @param <F>　つながるURL&クラス。{@link FavoriteItems} | {@link FavoriteStyles} | {@link FavoriteStores}
 * @param <D>　お気に入りタイプに応じてのアダプタ
 */
public abstract class FavoritesPager<F extends Favorites, D extends BindingListAdapter<?, ?>> implements Serializable {

    /**
     * Request mode bits: 1 asks for a load, 2 asks that a response be compared with the current
     * rows, and 3 means a load followed by an update-check read.
     */
    protected static final int REQUEST_FLAG_UNNECESSARY = 0;
    protected static final int REQUEST_FLAG_NECESSARY = 1;
    protected static final int REQUEST_FLAG_NEED_UPDATE_CHECK = 2;

    /**
     * Sum of the counts reported by responses added since the last reset; hasNext compares it with
     * mTotal.
     */
    protected int mFavoriteCount;

    /**
     * Rows shown by the adapter; clear and setAdapter lock on this list.
     */
    protected final List<CollectionHolder> mCollectionHolders = new ArrayList<>();

    protected Summary mSummary;

    /**
     * Transient fields are not serialized: after deserialization the adapter must be set again
     * through setAdapter, and the busy flag starts false.
     */
    protected transient D mAdapter;

    protected transient boolean mIsBusy;

    // Empty arrays rather than plain Objects: locks that are serialized with the pager.
    protected final Object mLock = new Object[0];
    /**
     * Monitor for busy-state changes: setBusy notifies on it and the worker thread in waitIfNeeded
     * waits on it.
     */
    private final Object mBusyLock = new Object[0];

    /**
     * Saved when the list becomes idle and restored by setSelectionFromTop: the first visible
     * position and the pixel offset of its view's top.
     */
    private int mListScrollPosition;
    private int mListScrollTopPosition;

    /**
     * 起動設定の api_limit_count
     */
    protected final int mApiLimitCount;

    /**
     * Taken from every response in updateContents, even when the rows are left unchanged.
     */
    protected long mOldestTimestamp;

    /**
     * -1 until a response has been applied; updateRequestMode and hasNext treat -1 as nothing
     * loaded yet.
     */
    protected int mTotal;
    private CollectionModel.SummaryType mSummaryType;

    protected int mRequestMode;


    public FavoritesPager() {
        Start start = MobileAppModel.getInstance().getCachedStart();
        // Read once from the cached start configuration; without one the limit is 0.
        mApiLimitCount = start == null ? 0 : start.getInt("api_limit_count");
        clear();
    }

    private boolean hasNext() {
        // Example: a total of 45 with 40 counted means another page exists; while mTotal is -1
        // this is never true, so scrolling starts no read before the first response.
        return (getTotal() > mFavoriteCount);
    }

    private boolean isBusy() {
        return mIsBusy;
    }

    public void clear() {
        mListScrollPosition = 0;
        mListScrollTopPosition = 0;

        // Back to the never-loaded state, so the next request is treated as necessary.
        mTotal = -1;
        mRequestMode = REQUEST_FLAG_NECESSARY;

        synchronized (mCollectionHolders) {
            mCollectionHolders.clear();
            mFavoriteCount = 0;
            mOldestTimestamp = 0;

            // The adapter receives the emptied list, so the view clears at once.
            if (mAdapter != null) {
                mAdapter.setItems(mCollectionHolders);
            }
        }
    }

    public int getFavoriteCount() {
        return mFavoriteCount;
    }

    @Nullable
    protected abstract Uri getItemLinkUri(@NonNull final Favorites.FavoritesEntry entry);

    public long getOldestTimestamp() {
        return mOldestTimestamp;
    }

    public int getTotal() {
        return mTotal;
    }

    public boolean hasData() {
        // True while the current mode includes the update-check bit, as in mode 2 or 3.
        return (mRequestMode & REQUEST_FLAG_NEED_UPDATE_CHECK) == REQUEST_FLAG_NEED_UPDATE_CHECK;
    }

    public boolean isFavorite(@NonNull final Favorites.FavoritesEntry entry) {
        if (mSummary == null) {
            return false;
        }
        final String entryId = entry.getId();

        // Looks the id up in the summary list for the type given to the last readSummary; a null
        // summary, a missing list or an absent id gives false.
        switch (mSummaryType) {
            case ITEM:
                final Summary.Item item = mSummary.item;
                if (item == null || item.onlineStore == null) {
                    return false;
                }
                for (final Summary.Item.OnlineStore onlineStore : item.onlineStore) {
                    if (TextUtils.equals(onlineStore.Id, entryId)) {
                        return true;
                    }
                }
                return false;
            case STYLE:
                if (mSummary.style == null) {
                    return false;
                }
                for (final Summary.Style style : mSummary.style) {
                    if (TextUtils.equals(style.Id, entryId)) {
                        return true;
                    }
                }
                return false;
            case STORE:
                if (mSummary.store == null) {
                    return false;
                }
                for (final Summary.Store store : mSummary.store) {
                    if (TextUtils.equals(store.Id, entryId)) {
                        return true;
                    }
                }
                return false;
        }
        return false;
    }

    protected boolean isUpdated(@NonNull final Favorites.FavoritesEntry[] entries) {
        // Compares position by position with equals, so any difference in length or content counts
        // as updated; the same entries in a new order also count as updated.
        if (entries.length != mCollectionHolders.size()) {
            return true;
        }
        for (int i = 0; i < entries.length; i++) {
            final CollectionHolder holder = mCollectionHolders.get(i);
            if (!entries[i].equals(holder.getEntry())) {
                return true;
            }
        }
        return false;
    }

    /**
     * お気に入りを読み込む
     *
     * @param binding     Binding
     */
    protected abstract void readFavorites(@NonNull final ViewDataBinding binding, final boolean needSummary, final boolean next, final int requestMode);

    /**
     * お気に入り状況全部を取得する
     */
    protected void readSummary(@NonNull CollectionModel.SummaryType type) {
        // Busy is set before the request and cleared on success and on error, so a read deferred
        // by waitIfNeeded resumes either way.
        setBusy(true);
        mSummaryType = type;
        CollectionModel.getInstance().readSummary(type, new ApiCallback<Summary>() {
            @Override
            public void onError(final int statusCode, @Nullable final Summary result) {
                setBusy(false);
            }

            @Override
            public void onSuccess(@NonNull Summary summary) {
                // The summary is replaced and the subclass refreshes row flags under mLock before
                // busy clears.
                synchronized (mLock) {
                    mSummary = summary;
                    updateFavoriteStatus();
                }
                setBusy(false);
            }
        });
    }

    public void setAdapter(@NonNull D adapter) {
        // Stored before the rows are pushed, so later calls to clear and updateContents also reach
        // this adapter.
        mAdapter = adapter;
        synchronized (mCollectionHolders) {
            adapter.setItems(mCollectionHolders);
        }
    }

    protected void setBusy(final boolean isBusy) {
        synchronized (mBusyLock) {
            // Waiters are woken only on a real change; setting the same value again notifies
            // nobody.
            final boolean notifyStateChanged = (mIsBusy != isBusy);
            mIsBusy = isBusy;
            if (notifyStateChanged) {
                mBusyLock.notifyAll();
            }
        }
    }

    public void setOnItemClickListener(@NonNull final AbsListView gridView,
                                       @NonNull final TransitionManager transitionManager) {
        setOnItemClickListener(gridView, transitionManager, null);
    }

    public void setOnItemClickListener(@NonNull final AbsListView gridView,
                                       @NonNull final TransitionManager transitionManager,
                                       @Nullable final String title) {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The click position indexes mCollectionHolders directly, so it assumes the
                // adapter shows these rows in the same order; a null link makes the click do
                // nothing.
                final Favorites.FavoritesEntry entry = mCollectionHolders.get(position).getEntry();
                final Uri uri = getItemLinkUri(entry);
                if (uri == null) {
                    return;
                }

                // A tap is tracked with an identifier that depends on the entry type; an item
                // whose product number cannot be found is opened without tracking.
                GoogleAnalyticsTracker analyticsTracker = null;
                if (entry instanceof FavoriteItems.Entry) {
                    final String productNumber = FavoriteItemHelper.retrieveProductNumberFromEntryId(entry);
                    if (productNumber != null) {
                        analyticsTracker = new GoogleAnalyticsTracker();
                        analyticsTracker.trackTap(String.format("product %s", productNumber), "/wishlist/products/", false);
                    }
                } else if (entry instanceof FavoriteStyles.Entry) {
                    analyticsTracker = new GoogleAnalyticsTracker();
                    analyticsTracker.trackTap(String.format("styling list %s", entry.getId()), "/wishlist/products/", false);
                } else if (entry instanceof FavoriteStores.Entry) {
                    final FavoriteStores.Entry storeEntry = (FavoriteStores.Entry) entry;
                    analyticsTracker = new GoogleAnalyticsTracker();
                    analyticsTracker.trackTap(String.format("my_store_list(%s)", storeEntry.params.store_id), "/wishlist/products/", false);
                }
                // An optional title is added as a "title" query parameter before navigation.
                Uri updatedUri = (title != null) ? uri.buildUpon().appendQueryParameter("title", title).build() : uri;
                transitionManager.handleUri(updatedUri);
            }
        });
    }

    public void setOnScrollListener(@NonNull final AbsListView gridView, @NonNull final Runnable handler) {
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Runs when the last row is visible, e.g. 12 rows with the first at 8 and 4
                // visible, and never while busy or after every row counted by mTotal is loaded.
                if (totalItemCount == firstVisibleItem + visibleItemCount && !isBusy() && hasNext()) {
                    handler.run();
                }
            }

            @Override
            public void onScrollStateChanged(final AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Skipped on an empty list, where getChildAt(0) has no view to measure.
                    if (view.getAdapter().getCount() > 0) {
                        mListScrollPosition = view.getFirstVisiblePosition();
                        mListScrollTopPosition = view.getChildAt(0).getTop();
                    }
                }
            }
        });
    }

    public void setSelectionFromTop(@NonNull final AbsListView gridView) {
        gridView.setSelectionFromTop(mListScrollPosition, mListScrollTopPosition);
    }

    protected synchronized void updateContents(@NonNull final ViewDataBinding binding,
                                               @NonNull final Favorites favorites,
                                               final int requestId,
                                               final boolean needSummary,
                                               final boolean nextRead,
                                               final int requestMode, CollectionModel.SummaryType type) {
        // Without the update-check bit in requestId the response always counts as updated; with
        // it, rows are replaced only when isUpdated finds a difference.
        boolean updated = ((requestId & REQUEST_FLAG_NEED_UPDATE_CHECK) != REQUEST_FLAG_NEED_UPDATE_CHECK);
        if (!updated) {
            updated = isUpdated(favorites.getEntries());
            if (updated) {
                mFavoriteCount = 0;
                mCollectionHolders.clear();
            }
        }
        if (updated) {
            // A read that is not a next read, with rows already present, resets the list; a next
            // read appends this response's entries.
            if (!nextRead && mCollectionHolders.size() > 0) {
                mFavoriteCount = 0;
                mCollectionHolders.clear();
            }
            for (final Favorites.FavoritesEntry entry : favorites.getEntries()) {
                mCollectionHolders.add(new CollectionHolder(entry, isFavorite(entry)));
            }
            // Adds the count reported by the response, not the number of entries just added.
            mFavoriteCount += favorites.getCount();
            // mAdapter must be set before any response arrives.
            mAdapter.setItems(mCollectionHolders);
            mTotal = favorites.getTotal();
            updateScreen(binding);
        }
        mOldestTimestamp = favorites.getOldestTimestamp();

        // Example: mode 3 starts a second read in mode 2 so its response is compared with these
        // rows; otherwise a summary read follows when requested, and only when neither happens is
        // busy cleared here, so busy stays set through chained reads.
        if (requestMode == (REQUEST_FLAG_NECESSARY | REQUEST_FLAG_NEED_UPDATE_CHECK)) {
            readFavorites(binding, needSummary, nextRead, REQUEST_FLAG_NEED_UPDATE_CHECK);
        } else if (needSummary) {
            readSummary(type);
        } else {
            setBusy(false);
        }
    }

    /**
     * サマリーの更新にともないコレクション情報も更新する
     */
    protected abstract void updateFavoriteStatus();

    /**
     * requestId ... 1 ... お気に入りの読み込みを更新する必要あり
     * 2 ... お気に入りの読み込み完了後に更新情報の取りこみを行う
     */
    protected synchronized int updateRequestMode(final int requestId) {
        // Returns the mode for the next read: 0 to skip it, 1 for a plain load, or 3 for a load
        // plus update check, and stores requestId as the new mode unless it returns 0. Example:
        // before data loads it returns 1; afterwards requestId 1 returns 0, and requestId 2
        // returns 3 only if the previous mode had bit 1, else 1.
        final int previousMode = mRequestMode;
        if (mTotal != -1) {
            if (requestId == REQUEST_FLAG_NECESSARY) {
                return REQUEST_FLAG_UNNECESSARY;
            }
            mRequestMode &= ~REQUEST_FLAG_NECESSARY;
        }
        boolean needUpdateCheck = (mTotal != -1) && ((previousMode & REQUEST_FLAG_NECESSARY) == REQUEST_FLAG_NECESSARY)
                && (requestId == REQUEST_FLAG_NEED_UPDATE_CHECK);
        mRequestMode = requestId;
        return needUpdateCheck ? (REQUEST_FLAG_NECESSARY | REQUEST_FLAG_NEED_UPDATE_CHECK) : REQUEST_FLAG_NECESSARY;
    }

    /**
     * 画面の更新
     *
     * @param binding Binding
     */
    protected abstract void updateScreen(@NonNull final ViewDataBinding binding);

    protected boolean waitIfNeeded(@NonNull ViewDataBinding binding, boolean needSummary, boolean next, int requestMode) {
        // If busy, a background thread waits on mBusyLock until setBusy clears the flag, ignoring
        // interrupts, then calls readFavorites with the same arguments while holding the lock, and
        // true tells the caller not to read now; when not busy it returns false and the caller
        // reads.
        synchronized (mBusyLock) {
            if (isBusy()) {
                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        synchronized (mBusyLock) {
                            while (isBusy()) {
                                try {
                                    mBusyLock.wait();
                                } catch (InterruptedException e) {
                                    // nop
                                }
                            }
                            readFavorites(binding, needSummary, next, requestMode);
                        }
                    }
                };
                thread.start();
                return true;
            }
            return false;
        }
    }

    /**
     * ストアカタログのお気に入りデータ
     */
    public static class CollectionHolder implements Serializable {
        /**
         * The entry is fixed; only the favorite flag changes, through setFavorite, which
         * CollectionItem calls on the shared instance.
         */
        private final Favorites.FavoritesEntry mEntry;
        private boolean mFavorite;

        public CollectionHolder(@NonNull final Favorites.FavoritesEntry entry, final boolean favorite) {
            mEntry = entry;
            mFavorite = favorite;
        }

        public Favorites.FavoritesEntry getEntry() {
            return mEntry;
        }

        public boolean isFavorite() {
            return mFavorite;
        }

        public void setFavorite(boolean favorite) {
            mFavorite = favorite;
        }
    }
}
