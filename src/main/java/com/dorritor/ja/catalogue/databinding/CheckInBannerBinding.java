/*
 * Wraps the check-in banner's views. The constructor looks up the three views once, and each
 * setter stores its value and then reapplies every binding. Setters can therefore be called in any
 * order, and each call redraws the whole banner.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of view_check_in_banner: the question and its OK / cancel buttons. */
public class CheckInBannerBinding extends SimpleBinding {
    @NonNull public final TextView messageText;
    @NonNull public final Button okButton;
    @NonNull public final Button cancelButton;
    @Nullable private String mMessage;
    @Nullable private String mOkText;
    @Nullable private String mCancelText;

    public CheckInBannerBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        messageText = root.findViewById(R.id.messageText);
        okButton = root.findViewById(R.id.okButton);
        cancelButton = root.findViewById(R.id.cancelButton);
    }

    public void setMessage(@Nullable String message) {
        mMessage = message;
        executeBindings();
    }

    public void setOkText(@Nullable String okText) {
        mOkText = okText;
        executeBindings();
    }

    public void setCancelText(@Nullable String cancelText) {
        mCancelText = cancelText;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // Only the message is rewritten on every pass; a null OK or cancel text leaves that
        // button's current label in place, whether it came from the layout or from an earlier
        // call.
        text(messageText, mMessage);
        if (mOkText != null) okButton.setText(mOkText);
        if (mCancelText != null) cancelButton.setText(mCancelText);
    }
}
