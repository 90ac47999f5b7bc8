/*
 * Picks at most eight codes from the label map and returns them as ItemColor entries. When there
 * are eight or fewer labels, all of them are returned in sorted order. Otherwise the label keys
 * are split into eight fixed code pools: 00–09, 10–19, 20–32, 33–49, 50–59, 60–69, 70–79 and
 * 80–99. selectInitial takes the lowest and highest 0–9 codes plus one random code from each pool
 * covering 10–79. fillRemaining then adds codes in a fixed pool order until eight are chosen, and
 * pickItems orders the result. setLabels must run before selectItems; the pools, selection and
 * pinned code are instance state rebuilt on each call.
 */
package com.dorritor.shop.catalogue.components.search.items;

import com.dorritor.catalogue.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ItemPicker {

    /**
     * Keys are the codes to choose from and values become the entry labels. With more than eight
     * labels, a key not written as two digits 00–99 falls into no pool and is never picked.
     */
    private Map<String, String> labels;

    /**
     * Each pool holds the still-unpicked codes of its range; every pick is removed so no code is
     * chosen twice.
     */
    private Set<String> range0to9;

    private Set<String> range10to19;

    private Set<String> range20to32;

    private Set<String> range33to49;

    private Set<String> range50to59;

    private Set<String> range60to69;

    private Set<String> range70to79;

    private Set<String> range80to99;

    /**
     * Holds the highest 0–9 code taken by selectInitial, which pickItems puts first. It stays null
     * when that pool had fewer than two codes.
     */
    private String pinnedCode;

    private Set<String> selected;

    /**
     * The array is sorted before anything is removed, so its first and last elements are the
     * lowest and highest 0–9 codes. For example, with 0–9 keys {03, 07}, 03 is taken first and 07
     * last, and 07 is pinned.
     */
    private void selectInitial() {

        String[] sequentialForRange0to9 = sortInPlace(range0to9.toArray(new String[range0to9.size()]));
        if (sequentialForRange0to9.length > 0) {
            String pickedFromRange0to9 = sequentialForRange0to9[0];
            selected.add(pickedFromRange0to9);
            range0to9.remove(pickedFromRange0to9);
        }
        addFromRange10to19();
        addFromRange20to32();
        addFromRange33to49();
        addFromRange50to59();
        addFromRange60to69();
        addFromRange70to79();
        // A second, distinct code must exist; with a single code the first and last elements are
        // the same, and it is already selected.
        if (sequentialForRange0to9.length > 1) {
            String pickedFromRange0to9 = sequentialForRange0to9[sequentialForRange0to9.length - 1];
            selected.add(pickedFromRange0to9);
            range0to9.remove(pickedFromRange0to9);
            pinnedCode = pickedFromRange0to9;
        }
    }

    // Adds one random code per range, in priority order, until eight are selected.
    private void fillRemaining() {

        // selectInitial took at most one code per pool from 10–79, so this round adds a second
        // code there, a third from 0–9, or the first from 80–99. An empty pool adds nothing and
        // the next pool is tried.
        addFromRange60to69();
        if (selected.size() == 8) {

            return;
        }
        addFromRange10to19();
        if (selected.size() == 8) {

            return;
        }
        addFromRange33to49();
        if (selected.size() == 8) {

            return;
        }
        addFromRange20to32();
        if (selected.size() == 8) {

            return;
        }
        addFromRange50to59();
        if (selected.size() == 8) {

            return;
        }
        addFromRange70to79();
        if (selected.size() == 8) {

            return;
        }
        addFromRange0to9();
        if (selected.size() == 8) {

            return;
        }
        addFromRange80to99();
    }

    private void addFromRange80to99() {

        addRandomFrom(range80to99);
    }

    private Set<String> rangeSet50to59() {

        return rangeSet(50, 59);
    }

    private Set<String> rangeSet33to49() {

        return rangeSet(33, 49);
    }

    private Set<String> rangeSet20to32() {

        return rangeSet(20, 32);
    }

    /**
     * Builds zero-padded strings for first..last inclusive; for example rangeSet(0, 9) yields "00"
     * to "09", matching keys in that form.
     */
    private Set<String> rangeSet(final int first, final int last) {

        Set<String> rangeSet = new HashSet<>();
        for (int i = first; i <= last;  i++) {

            rangeSet.add(String.format(Config.getInstance().getLocale(), "%02d", i));
        }
        return rangeSet;
    }

    private Set<String> rangeSet80to99() {

        return rangeSet(80, 99);
    }

    private Set<String> rangeSet10to19() {

        return rangeSet(10, 19);
    }

    private Set<String> rangeSet60to69() {

        return rangeSet(60, 69);
    }

    private void addFromRange60to69() {

        addRandomFrom(range60to69);
    }

    private void addFromRange10to19() {

        addRandomFrom(range10to19);
    }

    private void addFromRange70to79() {

        addRandomFrom(range70to79);
    }

    private Set<String> rangeSet70to79() {

        return rangeSet(70, 79);
    }

    private void addFromRange0to9() {

        addRandomFrom(range0to9);
    }

    private void addFromRange33to49() {

        addRandomFrom(range33to49);
    }

    private void addFromRange50to59() {

        addRandomFrom(range50to59);
    }

    private void addFromRange20to32() {

        addRandomFrom(range20to32);
    }

    /**
     * An empty pool gives null and leaves both sets unchanged.
     */
    private void addRandomFrom(final Set<String> set) {

        String picked = randomElement(set);
        if (picked != null) {

            selected.add(picked);
            set.remove(picked);
        }
    }

    private Set<String> rangeSet0to9() {

        return rangeSet(0, 9);
    }

    // The pinned (or highest selected 0-9) code comes first, the rest follow sorted.
    private ItemColor[] pickItems() {

        List<String> sequential = new ArrayList<>();
        if (pinnedCode != null) {

            sequential.add(pinnedCode);
            selected.remove(pinnedCode);
        } else {

            // With no pinned code, the 0–9 range is rebuilt to find which selected codes lie in
            // it, and the highest of them moves to the front. For example, selected {04, 15} comes
            // out as 04, 15.
            Set<String> range0to9 = rangeSet0to9();
            Set<String> selectedIn0to9 = new HashSet<>(selected);
            selectedIn0to9.retainAll(range0to9);
            if (!selectedIn0to9.isEmpty()) {

                String[] range0to9Array = selectedIn0to9.toArray(new String[selectedIn0to9.size()]);
                sortInPlace(range0to9Array);
                String pickedFromRange0to9 = range0to9Array[selectedIn0to9.size() - 1];
                sequential.add(pickedFromRange0to9);
                selected.remove(pickedFromRange0to9);
            }
        }
        // String order equals numeric order here because all codes have two digits.
        String[] fullySelected = selected.toArray(new String[selected.size()]);
        sortInPlace(fullySelected);
        sequential.addAll(Arrays.asList(fullySelected));
        return toItemEntries(sequential.toArray(new String[sequential.size()]));
    }

    private ItemColor[] toItemEntries(final String[] sequential) {

        ItemColor[] entries = new ItemColor[sequential.length];
        for (int i = 0; i < entries.length; i++) {

            String code = sequential[i];
            // Each entry pairs the code with the label looked up from the map.
            entries[i] = new ItemColor(code, labels.get(code));
        }
        return entries;
    }

    private String randomElement(final Set<String> set) {

        int size = set.size();
        if (size == 0) {

            return null;
        }
        // The set is copied to an array and indexed by a fresh Random, so each member is equally
        // likely.
        return set.toArray(new String[set.size()])[new Random().nextInt(size)];
    }

    /**
     * Intersects each full range with the label keys so that pools contain only codes that have
     * labels.
     */
    private void prepareRangeSets() {

        Set<String> keys = labels.keySet();
        range0to9 = rangeSet0to9();
        range0to9.retainAll(keys);
        range10to19 = rangeSet10to19();
        range10to19.retainAll(keys);
        range20to32 = rangeSet20to32();
        range20to32.retainAll(keys);
        range33to49 = rangeSet33to49();
        range33to49.retainAll(keys);
        range50to59 = rangeSet50to59();
        range50to59.retainAll(keys);
        range60to69 = rangeSet60to69();
        range60to69.retainAll(keys);
        range70to79 = rangeSet70to79();
        range70to79.retainAll(keys);
        range80to99 = rangeSet80to99();
        range80to99.retainAll(keys);
    }

    private String[] sortInPlace(final String[] set) {

        Arrays.sort(set);
        return set;
    }

    public void setLabels(final Map<String, String> labels) {

        this.labels = labels;
    }

    public ItemColor[] selectItems() {

        // This reads labels, so setLabels must have been called first; eight or fewer codes need
        // no sampling.
        if (labels.size() <= 8) {

            String[] codes = labels.keySet().toArray(new String[labels.size()]);
            sortInPlace(codes);
            return toItemEntries(codes);
        }
        prepareRangeSets();
        // selected and the pinned code are rebuilt on every call.
        selected = new HashSet<>();
        pinnedCode = null;
        selectInitial();
        // fillRemaining is skipped when the initial round already reached eight.
        if (selected.size() == 8) {

            return pickItems();
        }
        fillRemaining();
        return pickItems();
    }
}
