/*
 * Keeps observers in a copy-on-write list and calls them in registration order.
 */
package com.dorritor.ja.catalogue.models.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of ApiObservers. Registering twice or unregistering an unknown observer is allowed;
 * observers may unregister themselves while being notified.
 */
public class ApiObservable<T> {
    /**
     * Iteration works on a snapshot. An observer removed during notifyObservers still receives the
     * value being sent, and one added then waits for the next value.
     */
    private final CopyOnWriteArrayList<ApiObserver<T>> mObservers = new CopyOnWriteArrayList<>();

    public void registerObserver(@NonNull ApiObserver<T> observer) {
        // Duplicates are judged by equals.
        mObservers.addIfAbsent(observer);
    }

    public void unregisterObserver(@NonNull ApiObserver<T> observer) {
        mObservers.remove(observer);
    }

    public void notifyObservers(@Nullable T value) {
        for (ApiObserver<T> observer : mObservers) {
            observer.onChanged(value);
        }
    }
}
