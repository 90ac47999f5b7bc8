/*
 * Lets an activity collect tab root fragments under a name; what a repeated name does is left to
 * the implementation.
 */
package com.dorritor.ja.catalogue.helpers.tabs;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.ui.tabs.BaseTabFragment;

/**
 * An activity that keeps its tab root fragments by name; each BaseTabFragment registers itself
 * when it is created.
 */
public interface FragmentRegistrar {

    void registerFragment(@NonNull String name, @NonNull BaseTabFragment fragment);
}
