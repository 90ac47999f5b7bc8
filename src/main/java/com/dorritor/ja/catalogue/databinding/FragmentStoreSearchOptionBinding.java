/*
 * Holds the views of the store-search option screen and fills their fixed labels from a
 * BaseBindingResources. setResources stores the source and applies it at once. Each label comes
 * either from a typed field of the resources or from a get lookup by key. Views given no text
 * here, such as areaName or the check boxes, keep whatever their layout gives them.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.view.CommonWordSearchTileView;

/** Binding of fragment_store_search_option: keyword, area filter and service check boxes. */
public class FragmentStoreSearchOptionBinding extends SimpleBinding {
    @NonNull public final View topSpacer;
    @NonNull public final View backButton;
    @NonNull public final CommonWordSearchTileView searchEditText;
    @NonNull public final View filterSection;
    @NonNull public final TextView prefectureButton;
    @NonNull public final TextView areaName;
    @NonNull public final View clearAreaButton;
    @NonNull public final View checkBoxSection;
    @NonNull public final TextView kidsRow;
    @NonNull public final CheckBox kidsCheckBox;
    @NonNull public final TextView babyRow;
    @NonNull public final CheckBox babyCheckBox;
    @NonNull public final TextView maternityRow;
    @NonNull public final CheckBox maternityCheckBox;
    @NonNull public final TextView largeRow;
    @NonNull public final CheckBox largeCheckBox;
    @NonNull public final TextView extraLargeRow;
    @NonNull public final CheckBox extraLargeCheckBox;
    @NonNull public final TextView parkingRow;
    @NonNull public final CheckBox parkingCheckBox;
    @NonNull public final TextView searchButton;
    /**
     * Null until setResources is called; while it is null, executeBindings changes nothing.
     */
    @Nullable private BaseBindingResources mResources;

    /**
     * Every view is looked up once, here; an id missing from the inflated layout leaves its field
     * null, which text() then skips.
     */
    public FragmentStoreSearchOptionBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        topSpacer = root.findViewById(R.id.topSpacer);
        backButton = root.findViewById(R.id.backButton);
        searchEditText = root.findViewById(R.id.searchEditText);
        filterSection = root.findViewById(R.id.filterSection);
        prefectureButton = root.findViewById(R.id.prefectureButton);
        areaName = root.findViewById(R.id.areaName);
        clearAreaButton = root.findViewById(R.id.clearAreaButton);
        checkBoxSection = root.findViewById(R.id.checkBoxSection);
        kidsRow = root.findViewById(R.id.kidsRow);
        kidsCheckBox = root.findViewById(R.id.kidsCheckBox);
        babyRow = root.findViewById(R.id.babyRow);
        babyCheckBox = root.findViewById(R.id.babyCheckBox);
        maternityRow = root.findViewById(R.id.maternityRow);
        maternityCheckBox = root.findViewById(R.id.maternityCheckBox);
        largeRow = root.findViewById(R.id.largeRow);
        largeCheckBox = root.findViewById(R.id.largeCheckBox);
        extraLargeRow = root.findViewById(R.id.extraLargeRow);
        extraLargeCheckBox = root.findViewById(R.id.extraLargeCheckBox);
        parkingRow = root.findViewById(R.id.parkingRow);
        parkingCheckBox = root.findViewById(R.id.parkingCheckBox);
        searchButton = root.findViewById(R.id.searchButton);
    }

    /**
     * Passing null keeps the labels already shown rather than clearing them, because
     * executeBindings returns early.
     */
    public void setResources(@Nullable BaseBindingResources resources) {
        mResources = resources;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        BaseBindingResources res = mResources;
        if (res == null) return;
        // A null lookup becomes an empty hint, so bindHint always gets a string; the labels below
        // take null as it comes and then show no text.
        String hint = res.get("store_search_keyword_placeholder");
        CommonWordSearchTileView.bindHint(searchEditText, hint != null ? hint : "");
        // The prefecture and search buttons read typed fields of the resources; the check-box rows
        // look up keys, and a row whose lookup yields null is left blank.
        text(prefectureButton, res.nav_prefecture_list);
        text(kidsRow, res.get("store_search_kids"));
        text(babyRow, res.get("store_search_baby"));
        text(maternityRow, res.get("store_search_maternity"));
        text(largeRow, res.get("store_search_large"));
        text(extraLargeRow, res.get("store_search_extra_large"));
        text(parkingRow, res.get("store_search_parking"));
        text(searchButton, res.search_store);
    }
}
