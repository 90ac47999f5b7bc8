/*
 * Base list adapter that renders each item of a caller-supplied list as an ItemTileView row,
 * taking its text from the subclass's getText.
 */
package com.dorritor.ja.catalogue.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorritor.ja.catalogue.components.common.view.ItemTileView;

import java.util.List;

public abstract class TextListAdapter extends BaseAdapter{

    /**
     * Stores the caller's list reference, so the count follows that list; redrawing after a change
     * still needs notifyDataSetChanged.
     */
    private List items;

    public TextListAdapter(Context context, List objects) {
        this.items = objects;
    }

    public abstract String getText(int position);

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    /**
     * The divider is hidden only on the last row. With 3 items, positions 0 and 1 show it and
     * position 2 hides it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;

        // Recycled rows are reused as they are and must be ItemTileView, since both paths are cast
        // to it.
        if (convertView == null) {
            view = new ItemTileView(parent.getContext());
        } else {
            view = convertView;
        }
        ((ItemTileView)view).setDividerVisibility(position+1 == getCount()?
                View.GONE :View.VISIBLE);
        ((ItemTileView)view).setText(getText(position));
        return view;
    }


}
