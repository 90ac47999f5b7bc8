/*
 * Looks up a drawer row's views for its owner and binds only the name. setName stores the text and
 * redraws it at once, while the icon, arrow and container are set up by the caller.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of view_drawer_tile: one row of the drawer menu. */
public class DrawerTileBinding extends SimpleBinding {
    @NonNull public final View container;
    @NonNull public final ImageView icon;
    @NonNull public final TextView nameText;
    @NonNull public final ImageView arrow;
    @Nullable private String mName;

    public DrawerTileBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        container = root.findViewById(R.id.container);
        icon = root.findViewById(R.id.icon);
        nameText = root.findViewById(R.id.nameText);
        arrow = root.findViewById(R.id.arrow);
    }

    public void setName(@Nullable String name) {
        mName = name;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // Only the name is applied here, so the icon and arrow keep whatever the caller last set.
        text(nameText, mName);
    }
}
