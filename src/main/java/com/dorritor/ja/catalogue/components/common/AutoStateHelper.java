/*
 * Both methods walk the target's class chain from its own class up to the first android, androidx
 * or java class, and handle every non-static field that carries InstanceState. Each field is
 * stored under a key made from its declaring class and name. The retained map is static and shared
 * by all targets, so a restore can find a value saved earlier in the same process. After the
 * process is gone the token finds nothing: an object field is set to null, and a primitive field
 * keeps its value.
 */
package com.dorritor.ja.catalogue.components.common;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Saves and restores the fields of an activity or fragment that carry {@link InstanceState}.
 * Parcelable and Serializable values (primitives, strings and enums included) go into the bundle;
 * other values are kept in memory under a token stored in the bundle, so they survive re-creation
 * within the process.
 */
public final class AutoStateHelper {

    /**
     * Prefix for values stored in the bundle itself.
     */
    private static final String KEY_PREFIX = "auto_state:";
    /**
     * Prefix for the token of a value kept in RETAINED.
     */
    private static final String RETAINED_PREFIX = "auto_state_retained:";
    /**
     * Every read and write of this map is synchronized on the map.
     */
    private static final Map<String, Object> RETAINED = new HashMap<>();

    private AutoStateHelper() {
    }

    /** Restores the annotated fields from a bundle written by {@link #saveState}; does nothing for null. */
    public static void restoreState(@NonNull Object target, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Lets the bundle resolve the app's own Parcelable and Serializable classes when it
        // unpacks them.
        savedInstanceState.setClassLoader(target.getClass().getClassLoader());
        for (Class<?> c = target.getClass(); isAppClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!isStateField(field)) {
                    continue;
                }
                final String key = keyOf(field);
                final Object value;
                // The retained token is checked first; a field saved as null has only the plain
                // key.
                if (savedInstanceState.containsKey(RETAINED_PREFIX + key)) {
                    synchronized (RETAINED) {
                        value = RETAINED.get(savedInstanceState.getString(RETAINED_PREFIX + key));
                    }
                } else if (savedInstanceState.containsKey(KEY_PREFIX + key)) {
                    value = savedInstanceState.get(KEY_PREFIX + key);
                } else {
                    continue;
                }
                // Setting null on a primitive field would throw, so such a field keeps its current
                // value.
                if (value == null && field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, value);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    Logger.logWarning("AutoStateHelper", "cannot restore " + key + ": " + e);
                }
            }
        }
    }

    /** Writes the annotated fields of target into outState. */
    public static void saveState(@NonNull Object target, @NonNull Bundle outState) {
        for (Class<?> c = target.getClass(); isAppClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!isStateField(field)) {
                    continue;
                }
                final String key = keyOf(field);
                final Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(target);
                } catch (IllegalAccessException e) {
                    Logger.logWarning("AutoStateHelper", "cannot save " + key + ": " + e);
                    continue;
                }
                // Null is saved as a null string, so restore finds the key and sets the field back
                // to null.
                if (value == null) {
                    outState.putString(KEY_PREFIX + key, null);
                } else if (value instanceof Parcelable) {
                    outState.putParcelable(KEY_PREFIX + key, (Parcelable) value);
                } else if (value instanceof Serializable) {
                    // Boxed primitives, String and enums land here as Serializable.
                    outState.putSerializable(KEY_PREFIX + key, (Serializable) value);
                } else {
                    // Each save gets a fresh token, so every saved instance has its own retained
                    // entry.
                    final String token = UUID.randomUUID().toString();
                    synchronized (RETAINED) {
                        RETAINED.put(token, value);
                    }
                    outState.putString(RETAINED_PREFIX + key, token);
                }
            }
        }
    }

    private static boolean isAppClass(@Nullable Class<?> c) {
        if (c == null) {
            return false;
        }
        final String name = c.getName();
        // Ends the walk at framework and JDK classes, whose fields are never read.
        return !name.startsWith("android.") && !name.startsWith("androidx.") && !name.startsWith("java.");
    }

    private static boolean isStateField(@NonNull Field field) {
        if (Modifier.isStatic(field.getModifiers())) {
            return false;
        }
        return field.isAnnotationPresent(InstanceState.class);
    }

    @NonNull
    private static String keyOf(@NonNull Field field) {
        // Example: a field mCount declared in com.a.Base gives "com.a.Base#mCount", which stays
        // distinct from a subclass field of the same name.
        return field.getDeclaringClass().getName() + "#" + field.getName();
    }
}
