/*
 * Shows the linkage-required banner: each setter stores its string and re-applies both texts right
 * away, so the order of the two setters does not matter.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of view_linkage_required_banner: message, link button and close button. */
public class LinkageBannerBinding extends SimpleBinding {
    @NonNull public final TextView messageText;
    @NonNull public final Button linkageButton;
    @NonNull public final View closeButton;
    /**
     * Both start null until their setter is called.
     */
    @Nullable private String mMessage;
    @Nullable private String mButtonText;

    public LinkageBannerBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        messageText = root.findViewById(R.id.messageText);
        linkageButton = root.findViewById(R.id.linkageButton);
        closeButton = root.findViewById(R.id.closeButton);
    }

    public void setMessage(@Nullable String message) {
        mMessage = message;
        executeBindings();
    }

    public void setButtonText(@Nullable String buttonText) {
        mButtonText = buttonText;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // A null message clears the text view.
        text(messageText, mMessage);
        // A null button text keeps the button's current label, e.g. the one from the layout,
        // instead of blanking it.
        if (mButtonText != null) linkageButton.setText(mButtonText);
    }
}
