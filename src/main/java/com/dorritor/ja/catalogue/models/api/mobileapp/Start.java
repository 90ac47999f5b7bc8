/*
 * Gson builds Start through Adapter, which flattens the top-level JSON object into a map of
 * strings; the getters read that map and parse numbers on demand. JSON null members are dropped,
 * so they read the same as absent keys.
 */
package com.dorritor.ja.catalogue.models.api.mobileapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app configuration: a flat JSON object whose values are read as strings by key.
 */
@JsonAdapter(Start.Adapter.class)
public class Start extends ApiResponse {
    /**
     * Only Adapter.read fills this map; keys are as in the JSON and values are strings.
     */
    private final HashMap<String, String> mValues = new HashMap<>();

    /** The value, or null when the key is absent. */
    @Nullable
    public String get(@NonNull String key) {
        return mValues.get(key);
    }

    /** 0 when absent or empty; throws NumberFormatException for a non-number. */
    public int getInt(@NonNull String key) {
        String value = get(key);
        // For example, " 42 " trims to "42" and gives 42, "  " gives 0, and "4.5" throws
        // NumberFormatException.
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /** 0 when absent or empty. */
    public float getFloat(@NonNull String key) {
        String value = get(key);
        // Float.parseFloat also throws NumberFormatException for text that is not a number, for
        // example "abc"; getDouble behaves the same way.
        return value == null || value.trim().isEmpty() ? 0f : Float.parseFloat(value.trim());
    }

    /** 0 when absent or empty. */
    public double getDouble(@NonNull String key) {
        String value = get(key);
        return value == null || value.trim().isEmpty() ? 0d : Double.parseDouble(value.trim());
    }

    /** Reads every member as a string: primitives as written, other JSON as its text. */
    static class Adapter extends TypeAdapter<Start> {
        @Override
        public void write(JsonWriter out, Start start) throws IOException {
            // Every value is written as a JSON string, so a number read as 3 is written back as
            // "3" and a nested object as its escaped text. Reading that output back yields the
            // same strings.
            out.beginObject();
            for (Map.Entry<String, String> e : start.mValues.entrySet()) {
                out.name(e.getKey()).value(e.getValue());
            }
            out.endObject();
        }

        @Override
        public Start read(JsonReader in) throws IOException {
            Start start = new Start();
            // The top-level value must be an object; getAsJsonObject throws IllegalStateException
            // for an array or a primitive.
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                if (!v.isJsonNull()) {
                    // Primitives keep their text, so true becomes "true". Arrays and objects are
                    // stored as compact JSON, so [1,2] becomes "[1,2]".
                    start.mValues.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
            return start;
        }
    }
}
