/*
 * Declares one abstract accessor, getPresenter. getNavigator and getTransitionManager default to
 * it, so an implementer overrides only getPresenter and all three stay in step.
 */
package com.dorritor.catalogue.presentation;

import androidx.annotation.Nullable;

/**
 * Something that hands out the screen's navigator. The three accessors are one value under the
 * names callers use.
 */
public interface NavigationHost {

    @Nullable
    TransitionManager getPresenter();

    @Nullable
    default TransitionManager getNavigator() {
        return getPresenter();
    }

    @Nullable
    default TransitionManager getTransitionManager() {
        return getPresenter();
    }
}
