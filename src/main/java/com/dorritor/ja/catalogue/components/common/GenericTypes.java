/*
 * Finds by reflection the concrete class a subclass passed as a generic argument to one of its
 * ancestors, so a generic base class can learn its own type parameters at run time.
 */
package com.dorritor.ja.catalogue.components.common;

import androidx.annotation.NonNull;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class GenericTypes {

    private GenericTypes() {
    }

    /**
     * The raw class of type argument number index of the nearest parameterized superclass of
     * instance's class (e.g. Item for {@code class X extends BindingListAdapter<Item, Binding>}).
     */
    @NonNull
    public static Class<?> getTypeArgument(@NonNull Object instance, int index) {
        // The walk starts at the runtime class and climbs until Object, so an anonymous or deeper
        // subclass still reaches the ancestor that fixes the arguments.
        for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            final Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[index];
                // A nested generic such as List<String> yields its raw class List.
                if (argument instanceof ParameterizedType) {
                    argument = ((ParameterizedType) argument).getRawType();
                }
                // A type variable, left open by an intermediate generic class, is neither kind, so
                // the walk goes on to the next superclass.
                if (argument instanceof Class) {
                    return (Class<?>) argument;
                }
            }
        }
        throw new IllegalStateException("no type argument " + index + " on " + instance.getClass());
    }
}
