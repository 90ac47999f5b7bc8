/*
 * Wraps server text that may carry HTML markup in its own type, so Gson fields of this type read
 * and write it as a plain JSON string through the nested adapter. The text is never null once
 * constructed.
 */
package com.dorritor.ja.catalogue.components.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

/** Server text that may contain HTML markup (shown through Html.fromHtml); read from a JSON string. */
@JsonAdapter(HtmlText.Adapter.class)
public class HtmlText implements Serializable {

    @NonNull
    private final String mText;

    public HtmlText(@Nullable String text) {
        // A null text becomes "", so toString never returns null.
        mText = text != null ? text : "";
    }

    @NonNull
    @Override
    public String toString() {
        return mText;
    }

    /** Gson form: a plain JSON string. */
    public static class Adapter extends TypeAdapter<HtmlText> {
        @Override
        public void write(JsonWriter out, HtmlText value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // The text is written back unchanged, markup included.
                out.value(value.mText);
            }
        }

        @Override
        public HtmlText read(JsonReader in) throws IOException {
            // A JSON null is read as a null HtmlText, not as an empty one, so fields can still
            // tell an absent value apart.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // JsonReader.nextString also accepts a JSON number and returns its text.
            return new HtmlText(in.nextString());
        }
    }
}
