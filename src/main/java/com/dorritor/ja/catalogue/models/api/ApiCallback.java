/*
 * Defines the two-level error callback through which the model layer delivers results.
 */
package com.dorritor.ja.catalogue.models.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Result of a model request, delivered on the main thread. The model layer calls onError;
 * implementations override either onError or onFailure, and onError hands on to onFailure.
 * statusCode is the HTTP status, or -1 when no response was received.
 */
public interface ApiCallback<T> {
    void onSuccess(@NonNull T body);

    /**
     * Overriding onError replaces this forwarding, so onFailure then runs only if the override
     * calls it.
     */
    default void onError(int statusCode, @Nullable T body) {
        onFailure(statusCode, body);
    }

    /**
     * Because this does nothing, a callback that overrides neither method ignores failures.
     */
    default void onFailure(int statusCode, @Nullable T body) {
    }
}
