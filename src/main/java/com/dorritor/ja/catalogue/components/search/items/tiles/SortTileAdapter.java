/*
 * Supplies the rows of the sort option list: each row shows one label, and the row at
 * selectedPosition gets the selected background colour. The selection is fixed when the adapter is
 * built.
 */
package com.dorritor.ja.catalogue.components.search.items.tiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorritor.de2.catalogue.R;

import java.util.ArrayList;

public class SortTileAdapter extends BaseAdapter {
    private ArrayList<String> items;

    private final LayoutInflater inflater;

    private int selectedPosition;

    public SortTileAdapter(Context context, ArrayList<String> items, int selectedPosition) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, since labels carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row instead of reusing convertView, so the highlight only ever
        // needs setting and never clearing.
        View view = inflater.inflate(R.layout.view_item_search_result_sort_tile, parent, false);

        FrameLayout frameLayoutWrapper = view.findViewById(R.id.frameLayoutWrapper);

        TextView textView = view.findViewById(R.id.textView);
        textView.setText(items.get(position));

        if (position == selectedPosition) {
            frameLayoutWrapper.setBackgroundResource(R.color.item_sort_background_selected);
        }
        return view;
    }
}
