/*
 * Binds one row of the message list from a MessageItem: title, sender, date string and content go
 * to their text views, and the divider under the row shows unless the row is marked last. setItem
 * and setLast both re-apply the whole row at once.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.ja.catalogue.components.axes.message.MessageItem;

/** Binding of view_message_list_item: title, sender, date and body of one message. */
public class ViewMessageListItemBinding extends SimpleBinding {
    @NonNull public final ImageView icon;
    @NonNull public final TextView titleText;
    @NonNull public final TextView senderText;
    @NonNull public final TextView dateText;
    @NonNull public final TextView bodyText;
    @NonNull public final View divider;
    @Nullable private MessageItem mItem;
    @Nullable private BaseBindingResources mResources;
    /**
     * False at start, so every row shows its divider until setLast(true).
     */
    private boolean mLast;

    public ViewMessageListItemBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        icon = root.findViewById(R.id.icon);
        titleText = root.findViewById(R.id.titleText);
        senderText = root.findViewById(R.id.senderText);
        dateText = root.findViewById(R.id.dateText);
        bodyText = root.findViewById(R.id.bodyText);
        divider = root.findViewById(R.id.divider);
    }

    public void setItem(@Nullable MessageItem item) {
        mItem = item;
        executeBindings();
    }

    public void setResources(@Nullable BaseBindingResources resources) {
        mResources = resources;
    }

    public void setLast(boolean last) {
        mLast = last;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        MessageItem item = mItem;
        // A null item clears all four texts; the icon is left unchanged.
        text(titleText, item != null ? item.getTitle() : null);
        text(senderText, item != null ? item.getSender() : null);
        text(dateText, item != null ? item.getDateString() : null);
        text(bodyText, item != null ? item.getContent() : null);
        // For the last row the divider is GONE, so the list ends without a trailing line.
        visible(divider, !mLast);
    }
}
