/*
 * Shows the store-search options panel inside a parent StoreSearchFragment and turns the user's
 * choices into search parameters. onCreate reads the top margin and a SearchOptionStatus from the
 * arguments that newInstance wrote. onViewCreated fills the widgets from that status and wires the
 * listeners, and the search button turns the current widget state into StoreSearchParams for the
 * parent's submitSearch. The area is written to searchOptionStatus as soon as it is picked or
 * cleared, while the keyword and checkbox fields are copied back only in onDestroyView, just
 * before the status is handed to the parent's hideOptionPanel.
 */
package com.dorritor.catalogue.components.search.store;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.ja.catalogue.databinding.FragmentStoreSearchOptionBinding;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.models.api.store.AreaList;
import com.dorritor.ja.catalogue.models.api.store.Prefecture;
import com.dorritor.ja.catalogue.models.api.store.PrefectureList;
import com.dorritor.ja.catalogue.models.api.store.StoreArea;
import com.dorritor.ja.catalogue.models.api.store.StoreModel;
import com.dorritor.ja.catalogue.models.api.store.StoreSearchParams;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class StoreSearchOptionFragment extends BaseFragment {

    /**
     * Set in onCreate from getParentFragment(); it is null when this fragment is not nested in
     * another fragment, which some listeners below check for.
     */
    private StoreSearchFragment parentFragment;

    /**
     * Height given to the top spacer, read from the "marginTop" argument; it stays 0 if no
     * arguments were set.
     */
    private int marginTop;

    /**
     * Shared record of the panel's choices, read by restoreSearchFields and buildSearchOption and
     * written by the area dialog, clearArea and saveSearchFields.
     */
    @InstanceState
    private SearchOptionStatus searchOptionStatus;

    /**
     * View binding
     */
    private FragmentStoreSearchOptionBinding binding;

    /**
     * Rebuilt each time the area dialog opens, so a dialog index maps back into the same list that
     * supplied the names.
     */
    private PrefectureList prefectureList;

    @Override
    @Nullable
    public String getTitle() {
        return new BaseBindingResources().search_store;
    }

    @Override
    @NonNull
    public String getScreenName() {
        return "store_search_option";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys match those written by newInstance; without arguments, marginTop stays 0 and
        // searchOptionStatus keeps whatever value it already had.
        if (getArguments() != null) {
            marginTop = getArguments().getInt("marginTop");
            searchOptionStatus = (SearchOptionStatus) getArguments().getSerializable("searchOptionStatus");
        }
        // The cast throws ClassCastException if the parent is some other fragment type.
        parentFragment = (StoreSearchFragment) getParentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_store_search_option, container, false);
        binding.setResources(new BaseBindingResources());
        // Replaces the spacer's layout params so its height is marginTop pixels at full width; for
        // example, marginTop 120 leaves a 120-pixel strip above the panel, and tapping that strip
        // closes the panel.
        binding.topSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, marginTop));
        return binding.getRoot();
    }

    /**
     * Save search fields and notify parent fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hide the keyboard.
        binding.searchEditText.hideKeyboard();
        // Saving must come before hideOptionPanel so the parent receives the keyword and checkbox
        // state as they are now, not as they were when the panel opened.
        saveSearchFields();
        parentFragment.hideOptionPanel(searchOptionStatus);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (parentFragment != null) {
            parentFragment.showOptionsHint();
            parentFragment.showOptionPanel();
        }
        // Runs after the parent calls so the widgets show the previously saved choices when the
        // panel appears.
        restoreSearchFields();

        // Setup prefecture selection.
        prefectureList = new Prefecture(StoreModel.getInstance().getCachedAreaList());

        // Hide keyboard when submitting search.
        binding.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key comes with a non-null event, while the soft keyboard's Done
                // action comes as IME_ACTION_DONE; returning false leaves the action unconsumed so
                // the editor's default handling still runs.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    binding.searchEditText.hideKeyboard();
                }
                return false;
            }
        });

        binding.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GoogleAnalyticsTracker().trackTap("store_search_click", "/store_locator/search/", false);
                if (parentFragment != null) {
                    // buildSearchOption reads the widgets directly, so the search uses the current
                    // screen state even though searchOptionStatus has not been saved yet.
                    parentFragment.submitSearch(buildSearchOption());
                }
            }
        });

        binding.clearAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.searchEditText.hideKeyboard();
                clearArea();
            }
        });

        final BaseBindingResources resources = new BaseBindingResources();
        binding.prefectureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AreaList cachedAreaList = StoreModel.getInstance().getCachedAreaList();
                // With no cached areas the tap does nothing: no keyboard hiding and no dialog.
                if (cachedAreaList == null || cachedAreaList.result == null || cachedAreaList.result.areas == null || cachedAreaList.result.areas.length == 0) {
                    return;
                }
                binding.searchEditText.hideKeyboard();
                // Built from the list just checked, which may have loaded after the view was
                // created.
                prefectureList = new Prefecture(cachedAreaList);
                new AlertDialog.Builder(getContext())
                        .setTitle(resources.nav_prefecture_list)
                        .setItems(prefectureList.getNames(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The area is stored in searchOptionStatus at once, so it survives
                                // the panel closing without going through saveSearchFields.
                                searchOptionStatus.area = prefectureList.getAreaByIndex(i);
                                showArea(searchOptionStatus.area.name);
                            }
                        })
                        .show();
            }
        });

        bindCheckBoxes();

        View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the child back stack removes this panel, which triggers onDestroyView
                // and with it the save and the parent notification.
                parentFragment.getChildFragmentManager().popBackStack();
            }
        };
        binding.backButton.setOnClickListener(backClickListener);
        binding.topSpacer.setOnClickListener(backClickListener);
    }

    /**
     * Resets the area choice and its display.
     */
    private void clearArea() {
        // UNSPECIFIED marks "no area", so buildSearchOption omits areaCode.
        searchOptionStatus.area = StoreArea.UNSPECIFIED;
        // The same fade-out is started on both views before the text is cleared; INVISIBLE keeps
        // the button's layout space so the row does not shift.
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        binding.areaName.startAnimation(fadeOut);
        binding.clearAreaButton.startAnimation(fadeOut);
        binding.areaName.setText("");
        binding.clearAreaButton.setVisibility(View.INVISIBLE);
    }

    private StoreSearchParams buildSearchOption() {
        StoreSearchParams searchOption = new StoreSearchParams();
        // An empty field gives a null keyword, so the parameter is absent rather than an empty
        // string.
        String text = binding.searchEditText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            searchOption.keyword = text;
        } else {
            searchOption.keyword = null;
        }
        // A null or UNSPECIFIED area leaves areaCode unset; otherwise the numeric code is sent as
        // text, for example code 13 becomes "13".
        if (searchOptionStatus.area != null && searchOptionStatus.area != StoreArea.UNSPECIFIED) {
            searchOption.areaCode = String.valueOf(searchOptionStatus.area.code);
        }
        if (binding.largeCheckBox.isChecked()) {
            searchOption.size = StoreSearchParams.Size.Large;
        }
        // If both size boxes were checked, ExtraLarge would win because it is assigned last; the
        // listeners in bindCheckBoxes keep at most one of the two checked.
        if (binding.extraLargeCheckBox.isChecked()) {
            searchOption.size = StoreSearchParams.Size.ExtraLarge;
        }
        // The facility set is created only when the first checked box needs it; for example, Kids
        // and Baby checked give {Kids, Baby}, and no box checked leaves facilities null.
        if (binding.kidsCheckBox.isChecked()) {
            if (searchOption.facilities == null) {
                searchOption.facilities = EnumSet.noneOf(StoreSearchParams.Facility.class);
            }
            searchOption.facilities.add(StoreSearchParams.Facility.Kids);
        }
        if (binding.babyCheckBox.isChecked()) {
            if (searchOption.facilities == null) {
                searchOption.facilities = EnumSet.noneOf(StoreSearchParams.Facility.class);
            }
            searchOption.facilities.add(StoreSearchParams.Facility.Baby);
        }
        if (binding.maternityCheckBox.isChecked()) {
            if (searchOption.facilities == null) {
                searchOption.facilities = EnumSet.noneOf(StoreSearchParams.Facility.class);
            }
            searchOption.facilities.add(StoreSearchParams.Facility.Maternity);
        }
        // Makes sure an empty set is sent as null, the same as when no facility is chosen.
        if (searchOption.facilities != null && searchOption.facilities.size() == 0) {
            searchOption.facilities = null;
        }
        // When parking is unchecked, the parking field is left unset rather than set to a false
        // value.
        if (binding.parkingCheckBox.isChecked()) {
            searchOption.parking = StoreSearchParams.ParkingFilter.True;
        }
        return searchOption;
    }

    /**
     * Stores the arguments that onCreate reads back under the same keys.
     */
    public static StoreSearchOptionFragment newInstance(@NonNull SearchOptionStatus searchOptionStatus, int marginTop) {
        StoreSearchOptionFragment fragment = new StoreSearchOptionFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("marginTop", marginTop);
        bundle.putSerializable("searchOptionStatus", searchOptionStatus);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void restoreSearchFields() {
        // The text is posted to the view's message queue, so it is applied after this method
        // returns instead of immediately.
        binding.searchEditText.post(new Runnable() {
            @Override
            public void run() {
                binding.searchEditText.setText(searchOptionStatus.searchKeyword);
            }
        });
        if (searchOptionStatus.area != null && searchOptionStatus.area != StoreArea.UNSPECIFIED) {
            binding.searchEditText.post(new Runnable() {
                @Override
                public void run() {
                    showArea(searchOptionStatus.area.name);
                }
            });
        } else {
            // With no area chosen, only the clear button is hidden; the area name view is left
            // unchanged.
            binding.clearAreaButton.setVisibility(View.INVISIBLE);
        }
        binding.kidsCheckBox.setChecked(searchOptionStatus.isCheckedKids);
        binding.babyCheckBox.setChecked(searchOptionStatus.isCheckedBaby);
        binding.maternityCheckBox.setChecked(searchOptionStatus.isCheckedMaternity);
        binding.largeCheckBox.setChecked(searchOptionStatus.isCheckedLarge);
        binding.extraLargeCheckBox.setChecked(searchOptionStatus.isCheckedSuperLarge);
        binding.parkingCheckBox.setChecked(searchOptionStatus.isCheckedParking);
    }

    private void saveSearchFields() {
        // The area is not copied here because the dialog and clearArea already write it to
        // searchOptionStatus.
        searchOptionStatus.searchKeyword = binding.searchEditText.getText().toString();
        searchOptionStatus.isCheckedKids = binding.kidsCheckBox.isChecked();
        searchOptionStatus.isCheckedMaternity = binding.maternityCheckBox.isChecked();
        searchOptionStatus.isCheckedBaby = binding.babyCheckBox.isChecked();
        searchOptionStatus.isCheckedLarge = binding.largeCheckBox.isChecked();
        searchOptionStatus.isCheckedSuperLarge = binding.extraLargeCheckBox.isChecked();
        searchOptionStatus.isCheckedParking = binding.parkingCheckBox.isChecked();
    }

    /**
     * Bind event on checkbox and its label to update the checkbox state.
     */
    private void bindCheckBoxes() {
        // Maps each tappable row to its checkbox; the map's iteration order does not matter
        // because each entry gets its own listeners.
        Map<View, CheckBox> rows = new HashMap<>();
        rows.put(binding.kidsRow, binding.kidsCheckBox);
        rows.put(binding.babyRow, binding.babyCheckBox);
        rows.put(binding.maternityRow, binding.maternityCheckBox);
        rows.put(binding.largeRow, binding.largeCheckBox);
        rows.put(binding.extraLargeRow, binding.extraLargeCheckBox);
        rows.put(binding.parkingRow, binding.parkingCheckBox);

        // If clicked on one of the rows, the checkbox will be checked/unchecked.
        for (Map.Entry<View, CheckBox> row : rows.entrySet()) {
            View label = row.getKey();
            final CheckBox checkBox = row.getValue();
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    binding.searchEditText.hideKeyboard();
                    // Tapping the Large row clears Extra Large before toggling Large, and the
                    // reverse for the Extra Large row; tapping a row whose box is already checked
                    // unchecks it.
                    if (view == binding.largeRow) {
                        binding.extraLargeCheckBox.setChecked(false);
                    } else if (view == binding.extraLargeRow) {
                        binding.largeCheckBox.setChecked(false);
                    }
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            // A checkbox toggles itself when tapped, so this listener only hides the keyboard and
            // clears the other size box.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    binding.searchEditText.hideKeyboard();
                    if (view == binding.largeCheckBox) {
                        binding.extraLargeCheckBox.setChecked(false);
                    } else if (view == binding.extraLargeCheckBox) {
                        binding.largeCheckBox.setChecked(false);
                    }
                }
            });
        }

        // If clicked on other places in the checkbox view,
        // just hide the keyboard.
        View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.searchEditText.hideKeyboard();
            }
        };
        binding.checkBoxSection.setOnClickListener(hideKeyboardListener);
        binding.filterSection.setOnClickListener(hideKeyboardListener);
    }

    /**
     * Shows the area's name and makes the clear button visible.
     */
    private void showArea(String name) {
        binding.areaName.setText(name);
        binding.clearAreaButton.setVisibility(View.VISIBLE);
    }
}
