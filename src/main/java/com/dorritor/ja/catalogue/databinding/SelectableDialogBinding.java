/*
 * Only looks up the selectable dialog's views; nothing is bound here, so titleText, subtitleText
 * and itemList must be filled through the public fields.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of dialog_selectable: title, subtitle and the list of choices. */
public class SelectableDialogBinding extends SimpleBinding {
    @NonNull public final View background;
    @NonNull public final TextView titleText;
    @NonNull public final TextView subtitleText;
    @NonNull public final ListView itemList;

    /**
     * The fields are fixed after construction; an id missing from the layout leaves its field
     * null.
     */
    public SelectableDialogBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        background = root.findViewById(R.id.background);
        titleText = root.findViewById(R.id.titleText);
        subtitleText = root.findViewById(R.id.subtitleText);
        itemList = root.findViewById(R.id.itemList);
    }
}
