/*
 * Shows the empty message-list text; setNoDataText stores the string and writes it at once, and
 * null clears the view.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of view_message_list_no_data: the "no messages" text. */
public class ViewMessageListNoDataBinding extends SimpleBinding {
    @NonNull public final TextView noDataText;
    /**
     * Null until the first setNoDataText call, so the layout's own text shows until then.
     */
    @Nullable private String mNoDataText;

    public ViewMessageListNoDataBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        noDataText = root.findViewById(R.id.noDataText);
    }

    public void setNoDataText(@Nullable String text) {
        mNoDataText = text;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        text(noDataText, mNoDataText);
    }
}
