/*
 * Supplies the titles of a tile's link targets as the rows of a text list picker; the base adapter
 * receives the same list, and this class only chooses each row's text.
 */
package com.dorritor.ja.catalogue.components.include_area;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.dialogs.TextListAdapter;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;

import java.util.List;

/** The rows of the picker shown when a tile has several link targets. */
public class TransitionAdapter extends TextListAdapter {

    private final List<IncludeAreaLayout.Results.IncludeAreaColumn.Transition> mTransitions;

    public TransitionAdapter(@NonNull Context context,
                             @NonNull List<IncludeAreaLayout.Results.IncludeAreaColumn.Transition> transitions) {
        super(context, transitions);
        mTransitions = transitions;
    }

    @Override
    public String getText(int position) {
        // Each row shows the title of the transition at that position.
        return mTransitions.get(position).title;
    }
}
