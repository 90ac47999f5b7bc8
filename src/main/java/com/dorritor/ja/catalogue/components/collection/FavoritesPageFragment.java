/*
 * Base of the favourites pages: a subclass supplies the summary type, the server read and delete
 * calls, the row link and the row binding, and this class wires them into one list.
 * onActivityCreated builds or reuses a Pager, gives it a fresh TileAdapter and the list's click
 * and scroll listeners, then reloads from the first page. A read goes from Pager.readFavorites to
 * the subclass's readFavorites, then to updateContents on success. A heart tap runs deleteFavorite
 * and, on success, reads the whole list again while the view still exists.
 */
package com.dorritor.ja.catalogue.components.collection;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorritor.catalogue.BaseFragment;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.databinding.FragmentFavoriteListBinding;
import com.dorritor.ja.catalogue.databinding.ViewFavoriteTileBinding;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.collection.CollectionApiStatus;
import com.dorritor.ja.catalogue.models.api.collection.CollectionModel;
import com.dorritor.ja.catalogue.models.api.collection.Favorites;

/**
 * One page of the favourites tab: the member's favourite items, styles or stores from the server,
 * the next page read on scroll. A tap opens the favourite; a tap on its heart removes it on the
 * server and the list is read again.
 */
public abstract class FavoritesPageFragment extends BaseFragment {

    /**
     * Created once per fragment instance and kept when the view is destroyed and rebuilt; only its
     * adapter, listeners and back reference are renewed.
     */
    private Pager mPager;
    /**
     * Set in onCreateView and cleared in onDestroyView; null means there is no view, which the
     * delete callback checks before reloading.
     */
    private FragmentFavoriteListBinding mBinding;

    /**
     * Read when a request starts and handed to updateContents with that request's result.
     */
    @NonNull
    protected abstract CollectionModel.SummaryType getSummaryType();

    /** Reads one page: limit entries older than sinceTimestamp (0: from the newest). */
    protected abstract void readFavorites(int limit, long sinceTimestamp, @NonNull ApiCallback<Favorites> callback);

    /**
     * The caller handles only success: on an error the row keeps its favourite state and the list
     * is not read again.
     */
    protected abstract void deleteFavorite(@NonNull String id, @NonNull ApiCallback<CollectionApiStatus> callback);

    /**
     * Reached through the Pager; null means the entry has no page to open.
     */
    @Nullable
    protected abstract Uri getItemLinkUri(@NonNull Favorites.FavoritesEntry entry);

    /** Fills the texts and image of one row. */
    protected abstract void bindEntry(@NonNull ViewFavoriteTileBinding binding, @NonNull Favorites.FavoritesEntry entry);

    /** A page shows its tab's title; the page resumes after the tab and sets the toolbar last. */
    @Nullable
    @Override
    public String getTitle() {
        return FavoriteTabFragment.getFavoriteTabLabel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_favorite_list, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mPager == null) {
            mPager = new Pager();
        }
        // Reassigned on every view creation so that a kept pager calls the current fragment
        // instead of an earlier one.
        mPager.mPage = this;
        mPager.setAdapter(new TileAdapter(requireContext(), this));
        mBinding.listView.setAdapter(mPager.mAdapter);
        mPager.setOnItemClickListener(mBinding.listView, getPresenter());
        // Scrolling asks for the next page (next = true), which continues after the entries
        // already read.
        mPager.setOnScrollListener(mBinding.listView, new Runnable() {
            @Override
            public void run() {
                mPager.readFavorites(mBinding, true, true, FavoritesPager.REQUEST_FLAG_NECESSARY);
            }
        });
        // Every view creation starts from the first page, even when the pager was kept.
        reload();
    }

    /** Reads the list again from its first page. */
    private void reload() {
        // The pager is cleared before a read with next = false, so the rows are rebuilt from the
        // first page instead of appended.
        mPager.clear();
        mPager.readFavorites(mBinding, true, false, FavoritesPager.REQUEST_FLAG_NECESSARY);
    }

    /**
     * Runs every time the adapter draws a row; the click listener is set again each time because
     * list rows are reused for other entries.
     */
    private void bindRow(@NonNull ViewFavoriteTileBinding binding, @NonNull final CollectionItem<?> item) {
        bindEntry(binding, item.getEntry());
        binding.setFavorite(item.isFavorite());
        binding.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a delete has succeeded the item is no longer a favourite, and taps on it do
                // nothing.
                if (!item.isFavorite()) {
                    return;
                }
                deleteFavorite(item.getEntryId(), new ApiCallback<CollectionApiStatus>() {
                    @Override
                    public void onSuccess(@NonNull CollectionApiStatus body) {
                        // The item is marked first, so its row stops acting on taps even before
                        // the reloaded list arrives.
                        item.setFavorite(false);
                        // After onDestroyView the binding is gone, so a reply that arrives late
                        // does not reload.
                        if (mBinding != null) {
                            reload();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBinding = null;
    }

    /** The pages of one kind of favourite, read through the page fragment. */
    static final class Pager extends FavoritesPager<Favorites, TileAdapter> {
        /**
         * transient excludes this field from Java serialisation of the pager; onActivityCreated
         * sets it again.
         */
        transient FavoritesPageFragment mPage;

        @Nullable
        @Override
        protected Uri getItemLinkUri(@NonNull Favorites.FavoritesEntry entry) {
            return mPage.getItemLinkUri(entry);
        }

        @Override
        protected void readFavorites(@NonNull final ViewDataBinding binding, final boolean needSummary,
                                     final boolean next, final int requestMode) {
            // When waitIfNeeded returns true, this call starts no request.
            if (waitIfNeeded(binding, needSummary, next, requestMode)) {
                return;
            }
            // The pager is marked busy for the request; the error path clears the flag here, and
            // the success path passes the result to updateContents.
            setBusy(true);
            final CollectionModel.SummaryType type = mPage.getSummaryType();
            // The pager's oldest timestamp is passed as since, so each read continues below the
            // entries already held.
            mPage.readFavorites(mApiLimitCount, mOldestTimestamp, new ApiCallback<Favorites>() {
                @Override
                public void onSuccess(@NonNull Favorites favorites) {
                    updateContents(binding, favorites, requestMode, needSummary, next, requestMode, type);
                }

                @Override
                public void onError(int statusCode, @Nullable Favorites body) {
                    setBusy(false);
                }
            });
        }

        @Override
        protected void updateFavoriteStatus() {
            // Each holder's favourite flag is read again from isFavorite for its entry, then every
            // row is redrawn.
            for (CollectionHolder holder : mCollectionHolders) {
                holder.setFavorite(isFavorite(holder.getEntry()));
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Left empty: this page has no screen state beyond the list rows.
         */
        @Override
        protected void updateScreen(@NonNull ViewDataBinding binding) {
        }
    }

    /** Rows of the list: each row's binding gets its favourite. */
    @SuppressWarnings("rawtypes")
    static final class TileAdapter extends BindingListAdapter<CollectionItem, ViewFavoriteTileBinding> {
        private final FavoritesPageFragment mPage;

        TileAdapter(@NonNull Context context, @NonNull FavoritesPageFragment page) {
            super(context);
            mPage = page;
        }

        @LayoutRes
        @Override
        protected int getLayoutResId() {
            return R.layout.view_favorite_tile;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast on the next line relies on the row view's tag holding its
            // ViewFavoriteTileBinding.
            final View view = super.getView(position, convertView, parent);
            mPage.bindRow((ViewFavoriteTileBinding) view.getTag(), (CollectionItem<?>) getItem(position));
            return view;
        }
    }
}
