/*
 * Finds the settings screen's scroll view and row container once and exposes them; the owner fills
 * the container itself, since no values are bound here.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

import com.dorritor.ja.catalogue.components.common.view.CommonScrollView;

/** Binding of fragment_settings_container: the scroll view and the row container. */
public class FragmentSettingsContainerBinding extends SimpleBinding {
    @NonNull public final ViewGroup container;
    @NonNull public final CommonScrollView scrollView;

    public FragmentSettingsContainerBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        container = root.findViewById(R.id.container);
        scrollView = root.findViewById(R.id.scrollView);
    }
}
