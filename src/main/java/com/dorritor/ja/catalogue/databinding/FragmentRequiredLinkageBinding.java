/*
 * Fills the linkage-required placeholder's message and button from resource keys once setResources
 * is called. Until then, or after resources are set to null, the views keep their current text,
 * because the binding step returns early.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

import com.dorritor.catalogue.BaseBindingResources;

/** Binding of fragment_required_linkage: the "link your account" placeholder over the content. */
public class FragmentRequiredLinkageBinding extends SimpleBinding {
    @NonNull public final View placeholder;
    @NonNull public final TextView messageText;
    @NonNull public final Button linkageButton;
    @Nullable private BaseBindingResources mResources;

    public FragmentRequiredLinkageBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        placeholder = root.findViewById(R.id.placeholder);
        messageText = root.findViewById(R.id.messageText);
        linkageButton = root.findViewById(R.id.linkageButton);
    }

    public void setResources(@Nullable BaseBindingResources resources) {
        mResources = resources;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        BaseBindingResources res = mResources;
        // Both texts come from the same resources object, so they are always updated together or
        // not at all.
        if (res == null) return;
        text(messageText, res.get("linkage_required_text"));
        text(linkageButton, res.get("linkage_required_button_text"));
    }
}
