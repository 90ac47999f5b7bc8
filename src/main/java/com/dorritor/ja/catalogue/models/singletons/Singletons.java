/*
 * Caches one instance per Class in a map, creating it by reflection on the first request while
 * holding the object's lock. A failed creation caches nothing, so the next call retries.
 */
package com.dorritor.ja.catalogue.models.singletons;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * One lazily created instance per class, made with its no-arg constructor (which may be private).
 * Re-entrant: a constructor may look up another singleton.
 */
public class Singletons {
    private final Map<Class<?>, Object> mInstances = new HashMap<>();

    @SuppressWarnings("unchecked")
    @NonNull
    public synchronized <T> T getSingleton(@NonNull Class<T> clazz) {
        Object instance = mInstances.get(clazz);
        if (instance == null) {
            // A missing no-arg constructor and an exception thrown by the constructor both arrive
            // as ReflectiveOperationException, and are rethrown unchecked with the class name.
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create " + clazz.getName(), e);
            }
            mInstances.put(clazz, instance);
        }
        return (T) instance;
    }
}
