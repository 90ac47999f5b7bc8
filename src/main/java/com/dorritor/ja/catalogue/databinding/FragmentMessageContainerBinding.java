/*
 * Finds the message screen's pull-to-refresh layout and list once, in the constructor, and exposes
 * them as fields. The owner wires up refreshing and list content itself, since nothing here is
 * bound to data.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of fragment_message_container: the pull-to-refresh layout and its list. */
public class FragmentMessageContainerBinding extends SimpleBinding {
    @NonNull public final SwipeRefreshLayout swipeRefreshLayout;
    @NonNull public final ListView listView;

    public FragmentMessageContainerBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        listView = root.findViewById(R.id.listView);
    }
}
