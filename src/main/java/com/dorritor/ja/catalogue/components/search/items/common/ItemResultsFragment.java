/*
 * Builds the item search screen in code: a result-count header, a sort tile and a list of result
 * tiles below them. onActivityCreated reads SearchParameters from the arguments and either runs a
 * new search or, when a loaded SearchItemList was restored, shows that list again at its old
 * position. The list object is the shared state: the adapter, the header message, the sort picker
 * and the scroll paging all go through it. The scroll listener must be set last, and onResume
 * refreshes favorites only while search is enabled.
 */
package com.dorritor.ja.catalogue.components.search.items.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.ja.catalogue.components.search.items.tiles.ItemResultsFactory;
import com.dorritor.ja.catalogue.components.search.items.tiles.SearchItemAdapter;
import com.dorritor.ja.catalogue.components.search.items.tiles.SearchItemList;
import com.dorritor.ja.catalogue.components.search.items.tiles.SortTileAdapter;
import com.dorritor.ja.catalogue.databinding.SearchResultView;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchParameters;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The item search results: the result count, a sort picker and the list of result tiles. The
 * search parameters come from the arguments (ItemResultsFactory); the loaded list survives
 * re-creation.
 */
public class ItemResultsFragment extends BaseFragment {

    /**
     * Restored across re-creation, so onActivityCreated can tell a fresh screen from a restored
     * one.
     */
    @InstanceState
    private SearchItemList searchItemList;
    private SearchResultView resultView;
    private ListView listView;
    private TextView sortButton;

    public ItemResultsFragment() {
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "/itemsearch/";
    }

    /** Whether this screen runs the search of its parameters. */
    protected boolean isSearchEnabled() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.background_white);
        resultView = DataBindingUtil.inflate(inflater, R.layout.view_item_search_result_header, root, false);
        root.addView(resultView.getRoot());
        // The sort tile layout is inflated without attaching; its text view is looked up for label
        // updates.
        sortButton = inflater.inflate(R.layout.view_item_search_result_sort_tile, root, false)
                .findViewById(R.id.textView);
        // The text view's direct parent is what goes into the root, so the text view must sit
        // directly inside the tile's top view.
        root.addView((View) sortButton.getParent());
        listView = new ListView(inflater.getContext());
        // Height 0 with weight 1 lets the list fill whatever height the header and sort tile
        // leave.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        final SearchParameters parameters = args != null
                ? (SearchParameters) args.getSerializable(ItemResultsFactory.ARG_SEARCH_PARAMETERS) : null;
        // True only when no list was restored from saved state.
        final boolean fresh = searchItemList == null;
        if (fresh) {
            searchItemList = new SearchItemList();
        }
        final SearchItemAdapter adapter = new SearchItemAdapter(requireContext(), searchItemList);
        // The adapter and list are rebuilt on every call, also for a restored list; the query text
        // is null without parameters.
        searchItemList.setup(getPresenter(), adapter, parameters != null ? parameters.q : null,
                ItemResultsFactory.SearchArguments.from(args));
        searchItemList.setPDPType(args);
        searchItemList.setIsInTab(getActivity() instanceof MainActivity);
        listView.setAdapter(adapter);
        searchItemList.setOnItemClickListener(listView);
        // The sort button reads the list's labels and selection, so it must come after setup.
        bindSortButton();

        if (!isSearchEnabled()) {
            // The header shows the zero-result message, and the early return leaves the scroll
            // listener unset, so no paging happens.
            resultView.setResultMessage(String.format(new BaseBindingResources().search_result, 0));
            return;
        } else if (fresh || !searchItemList.hasData()) {
            // Missing parameters fall back to an empty SearchParameters object rather than null.
            searchItemList.searchItems(parameters != null ? parameters : new SearchParameters(), resultView);
            // the search picks the sort a link asks for
            sortButton.setText(searchItemList.getSortDisplayArray()[searchItemList.getSortSelectedIndex()]);
        } else {
            // A restored list with data keeps its rows: only the header message and scroll
            // position are restored.
            searchItemList.setupResultMessage(resultView);
            searchItemList.setSelectionFromTop(listView);
        }
        // Set once the search is running: setting it reports the (empty) list's end at once.
        searchItemList.setOnScrollListener(listView, resultView);
    }

    private void bindSortButton() {
        // The labels are captured once here; the click handler and picker reuse this same array.
        final String[] labels = searchItemList.getSortDisplayArray();
        sortButton.setText(labels[searchItemList.getSortSelectedIndex()]);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SortTileAdapter sortAdapter = new SortTileAdapter(requireContext(),
                        new ArrayList<>(Arrays.asList(labels)), searchItemList.getSortSelectedIndex());
                new AlertDialog.Builder(requireContext())
                        .setAdapter(sortAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice goes to the list along with the header view; the
                                // button text is then taken from the same labels array.
                                searchItemList.setSortSelectedIndex(which, resultView);
                                sortButton.setText(labels[which]);
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Favorites are reread on each resume only while search is enabled.
        if (isSearchEnabled()) {
            searchItemList.readFavoriteItem();
        }
    }
}
