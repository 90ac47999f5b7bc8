/*
 * Checks the coupon rules on a view model built from the stub server's coupon file: how coupons
 * split into store and online segments and in what order, which coupons may be selected together,
 * how list rows react to rebinding and taps, and how failed coupon uses are kept. Every test
 * builds its own view model from a fresh parse of the file, so changes to the parsed list in one
 * test never reach another. The adapter tests bind rows through CouponListAdapter with the same
 * view model that owns the items, so selecting an item can reach its row.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;

import com.dorritor.ja.catalogue.databinding.CouponItemBinding;

import com.dorritor.ja.catalogue.models.api.coupon.CouponList;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.util.List;

/** The rules the coupon jobs rest on: segments and order, which coupons go together, the kept uses. */
@RunWith(RobolectricTestRunner.class)
public class CouponRulesTest {

    /** A view model holding the server's coupons, as the details and barcode screens receive it. */
    private static CouponViewModel viewModel(CouponList list) {
        // The parcel is written in the order the CREATOR reads it: the serialized list first, then
        // an int, an empty string array and another int as the remaining fields.
        Parcel p = Parcel.obtain();
        p.writeSerializable(list);
        p.writeInt(0);
        p.writeStringArray(new String[0]);
        p.writeInt(0);
        // Rewinds the parcel so createFromParcel reads from the start; without it reading would
        // begin after the written data.
        p.setDataPosition(0);
        return CouponViewModel.CREATOR.createFromParcel(p);
    }

    private static CouponList coupons() throws Exception {
        // The path is relative to the working directory, so the tests must run from the directory
        // holding stubs/; try-with-resources closes the reader even when parsing fails.
        try (FileReader in = new FileReader("stubs/server/data/coupons.json")) {
            return new Gson().fromJson(in, CouponList.class);
        }
    }

    @Test
    public void segmentsByTypeBitsNewestFirstUsedLast() throws Exception {
        CouponList list = coupons();
        // Marks one coupon as used so the ordering rule has a used coupon to put last.
        list.coupons[4].usage_data.used_at = 1797300000L; // the welcome coupon, delivered last, is used
        CouponViewModel vm = viewModel(list);
        // the store segment holds types 1 and 3, the online one types 2 and 3
        assertEquals("MC1004", vm.findStoreItem("MC1004").getMemberCouponId());
        assertEquals("MC1004", vm.findEcItem("MC1004").getMemberCouponId());
        assertNull(vm.findEcItem("MC1001"));
        assertNull(vm.findStoreItem("MC1003"));
        // The ids are selected in the order MC1000, MC1001, MC1002, MC1004 but come back in list
        // order, where MC1000 sorts last.
        for (String id : new String[]{"MC1000", "MC1001", "MC1002", "MC1004"}) vm.findStoreItem(id).setSelected(true);
        assertEquals(List.of("MC1001", "MC1002", "MC1004", "MC1000"), vm.getSelectedMemberCouponIds()); // list order

        // With no coupons at all the store segment still has a placeholder row, which an empty id
        // finds.
        list.coupons = new CouponList.Coupons[0];
        CouponViewModel empty = viewModel(list);
        assertEquals(5, (int) empty.findStoreItem("").getType()); // the "no store coupons" row
    }

    @Test
    public void combinationRules() throws Exception {
        CouponViewModel vm = viewModel(coupons());
        assertTrue(vm.isSelectionAllowed(1, "MC1002"));
        assertFalse(vm.isSelectionAllowed(2, "MC1003")); // online coupons are not picked for the till
        vm.findStoreItem("MC1001").setSelected(true);
        // Once MC1001 is selected, MC1002 is refused because one of the two can't be combined.
        assertFalse(vm.isSelectionAllowed(1, "MC1002")); // not combinable
        assertFalse(vm.isSelectionAllowed(1, "MC1000")); // one of that type at most
        assertTrue(vm.isSelectionAllowed(1, "MC1004")); // another type, up to two
        assertTrue(vm.isCouponBlocked(1, "MC1002")); // true means blocked: the row says why
        assertFalse(vm.isCouponBlocked(1, "MC1004"));
        // Starts the last case from an empty selection so only MC1002 is selected.
        vm.clearSelection();
        vm.findStoreItem("MC1002").setSelected(true);
        assertFalse(vm.isSelectionAllowed(1, "MC1004")); // a non-combinable selection stands alone
    }

    /** A row of a list bound again and again, as on scrolling, is updated no more often on a change. */
    @Test
    public void rowRebindingDoesNotPileUp() throws Exception {
        // If each getView added another listener to the row, 50 binds would count more updates
        // than one bind.
        assertEquals(rowUpdatesOnSelect(1), rowUpdatesOnSelect(50));
    }

    /** A tap on a row's details button before the list has its listener does nothing. */
    @Test
    public void detailsTapWithoutListener() throws Exception {
        CouponViewModel vm = viewModel(coupons());
        CouponItemList items = new CouponItemList();
        items.add(vm.findStoreItem("MC1001"));
        CouponListAdapter adapter = new CouponListAdapter(RuntimeEnvironment.getApplication(), 1, items, vm);
        View row = adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
        // performClick returns true only when the button has a click listener, so the tap reaches
        // the row's handler and must not throw while the list has no listener.
        assertTrue(((CouponItemBinding) row.getTag()).secondaryButton.performClick());
    }

    /** Binds the row of one store coupon that many times, then counts the row's updates when it is selected. */
    private static int rowUpdatesOnSelect(int binds) throws Exception {
        CouponViewModel vm = viewModel(coupons());
        CouponItemList items = new CouponItemList();
        items.add(vm.findStoreItem("MC1001"));
        CouponListAdapter adapter = new CouponListAdapter(RuntimeEnvironment.getApplication(), 1, items, vm);
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        View row = null;
        // Passing the previous row back as convertView rebinds the same view each time, as a
        // scrolling ListView does.
        for (int i = 0; i < binds; i++) row = adapter.getView(0, row, parent);
        // A one-element array serves as a counter the anonymous watcher can change.
        final int[] updates = {0};
        ((CouponItemBinding) row.getTag()).actionButton.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Each text change on the action button counts as one update of the row.
            @Override public void afterTextChanged(Editable s) { updates[0]++; }
        });
        // Selecting the item is the change the row must pick up through its bindings.
        items.get(0).setSelected(true);
        return updates[0];
    }

    @Test
    public void failedUseKeptUntilSent() {
        // addTransaction returns the id that later results refer to; a use with no result yet is
        // not counted as failed.
        String id = CouponDataRO.addTransaction("C1001", "UT-C1001");
        assertTrue(CouponDataRO.findFailedTransactions().isEmpty()); // no answer yet
        // A false result puts the use on the failed list with its coupon id and usage info.
        CouponDataRO.setTransactionResult(id, false);
        List<CouponDataRO.Transaction> failed = CouponDataRO.findFailedTransactions();
        assertEquals(1, failed.size());
        assertEquals("C1001", failed.get(0).couponId);
        assertEquals("UT-C1001", failed.get(0).usageInfo);
        // A later success for the same id takes it off the failed list.
        CouponDataRO.setTransactionResult(id, true);
        assertTrue(CouponDataRO.findFailedTransactions().isEmpty());
    }
}
