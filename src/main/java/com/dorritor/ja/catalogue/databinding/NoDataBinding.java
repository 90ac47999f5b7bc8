/*
 * Puts a message into the empty coupon-list view; setMessage stores it and writes it straight to
 * messageText, and null clears the text.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of view_coupon_list_no_data: the "no coupons" text. */
public class NoDataBinding extends SimpleBinding {
    @NonNull public final TextView messageText;
    @Nullable private String mMessage;

    public NoDataBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        messageText = root.findViewById(R.id.messageText);
    }

    /**
     * Can be called again at any time; each call overwrites the text shown.
     */
    public void setMessage(@Nullable String message) {
        mMessage = message;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        text(messageText, mMessage);
    }
}
