/*
 * Receives each value of an ApiObservable, possibly null, through one callback.
 */
package com.dorritor.ja.catalogue.models.api;

import androidx.annotation.Nullable;

/**
 * Hears of each new value of an ApiObservable.
 */
public interface ApiObserver<T> {
    void onChanged(@Nullable T value);
}
