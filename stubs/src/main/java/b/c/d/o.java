package b.c.d;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

/**
 * Stand-in for the JSON object, under its obfuscated library name, that the web view bridge
 * handlers fill and hand back: {@code x} puts a boolean, {@code y} a number, {@code z} a string
 * (null puts JSON null). It hands on to Gson's JsonObject; {@link #toString()} is the JSON text.
 */
public class o {
    private final JsonObject mJson = new JsonObject();

    public void x(@NonNull String property, @Nullable Boolean value) {
        mJson.addProperty(property, value);
    }

    public void y(@NonNull String property, @Nullable Number value) {
        mJson.addProperty(property, value);
    }

    public void z(@NonNull String property, @Nullable String value) {
        mJson.addProperty(property, value);
    }

    @NonNull
    public JsonObject getJsonObject() {
        return mJson;
    }

    @NonNull
    @Override
    public String toString() {
        return mJson.toString();
    }
}
