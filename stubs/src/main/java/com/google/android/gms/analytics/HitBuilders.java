package com.google.android.gms.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders (see {@link GoogleAnalytics} for why). They build
 * the measurement-protocol parameters of a hit: {@code &t} hit type, {@code &ec}/{@code &ea}/
 * {@code &el} event category, action and label, {@code &cdN} custom dimension N.
 */
public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mParams = new HashMap<>();

        /**
         * Protected in this stub, unlike the Google Analytics SDK, where set is public so a caller
         * can set any parameter by name.
         */
        protected final T set(@NonNull String param, @Nullable String value) {
            mParams.put(param, value);
            @SuppressWarnings("unchecked") T self = (T) this;
            return self;
        }

        @NonNull
        public T setCustomDimension(int index, @Nullable String dimension) {
            return set("&cd" + index, dimension);
        }

        @NonNull
        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        @NonNull
        public EventBuilder setCategory(@Nullable String category) {
            return set("&ec", category);
        }

        @NonNull
        public EventBuilder setAction(@Nullable String action) {
            return set("&ea", action);
        }

        @NonNull
        public EventBuilder setLabel(@Nullable String label) {
            return set("&el", label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
