/*
 * Holds an immutable pair of a failure category and an optional throwable, handed to
 * ImageLoadListener.onLoadingFailed; ImageLoader builds both of its instances with a null cause.
 */
package com.dorritor.ja.catalogue.utils.image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Why an image load failed.
 */
public class FailReason {

    public enum FailType {
        IO_ERROR,
        DECODING_ERROR,
        UNKNOWN,
    }

    @NonNull
    private final FailType type;
    @Nullable
    private final Throwable cause;

    public FailReason(@NonNull FailType type, @Nullable Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    @NonNull
    public FailType getType() {
        return type;
    }

    @Nullable
    public Throwable getCause() {
        return cause;
    }
}
