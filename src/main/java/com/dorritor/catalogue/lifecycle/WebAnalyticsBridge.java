/*
 * Lets JavaScript in a WebView log Firebase events and set Firebase user properties. Event
 * parameters arrive as a JSON string. jsonToBundle turns that string into a Bundle, and
 * FirebaseTracker.sendEvent then posts it. User properties are passed straight through.
 */
package com.dorritor.catalogue.lifecycle;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import kotlin.text.Regex;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript interface that forwards analytics calls from a WebView to Firebase.
 */
public class WebAnalyticsBridge {

    private final FirebaseTracker tracker;

    /**
     * @param activity not used
     */
    public WebAnalyticsBridge(Context activity) {
        tracker = new FirebaseTracker();
    }

    private void log(String message) {
        // Intentionally does nothing.
    }

    /**
     * Null or empty input and any JSONException both give an empty Bundle, so one bad element
     * discards every parameter, not just its own key. Top-level values are kept only when they are
     * String, Integer or Double; booleans, nested objects and numbers beyond int range are
     * skipped. Example: {"currency":"JPY","value":12.5,"quantity":3,"sale":true} yields currency
     * as a string, value as double 12.5, quantity as int 3, and no sale key.
     */
    private Bundle jsonToBundle(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return new Bundle();
        }

        Bundle bundle = new Bundle();
        // The anchored pattern matches the key "items" exactly, so arrays under any other key are
        // dropped.
        Regex jsonArray = new Regex("^items$");
        try {
            JSONObject parameters = new JSONObject(jsonString);
            String key;
            Iterator<String> keys = parameters.keys();
            while (keys.hasNext()) {
                key = keys.next();
                Object value = parameters.get(key);

                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (int) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (double) value);
                } else if (value instanceof JSONArray) {
                    if (jsonArray.matches(key)) {
                        ArrayList<Bundle> elements = new ArrayList<>();
                        for (int index = 0; index < ((JSONArray) value).length(); index++) {
                            // getJSONObject throws for an element that is not an object, such as a
                            // plain string, which jumps to the catch and empties the whole result.
                            JSONObject item = ((JSONArray) value).getJSONObject(index);

                            String itemKey;
                            Iterator<String> itemKeys = item.keys();

                            Bundle itemBundle = new Bundle();
                            while (itemKeys.hasNext()) {
                                itemKey = itemKeys.next();
                                Object itemValue = item.get(itemKey);

                                // Item values follow the same three-type rule as top-level ones,
                                // so arrays or objects nested inside an item are skipped.
                                if (itemValue instanceof String) {
                                    itemBundle.putString(itemKey, (String) itemValue);
                                } else if (itemValue instanceof Integer) {
                                    itemBundle.putInt(itemKey, (int) itemValue);
                                } else if (itemValue instanceof Double) {
                                    itemBundle.putDouble(itemKey, (double) itemValue);
                                } else {
                                    log("Value for key " + itemKey + " not one of [String, Integer, Double]");
                                }
                            }
                            elements.add(itemBundle);
                        }
                        // Stored as a parcelable list of Bundles, one per array element, in array
                        // order.
                        bundle.putParcelableArrayList(key, elements);
                    } else {
                        log("Value for key " + key + " not one of [JSONArray(item)]");
                    }
                } else {
                    log("Value for key " + key + " not one of [String, Integer, Double]");
                }
            }
        } catch (JSONException e) {
            log("Failed to parse JSON, returning empty Bundle." + e);
            return new Bundle();
        }

        return bundle;
    }

    /**
     * Logs a Firebase event.
     *
     * @param event event name
     * @param params JSON object with the event parameters
     */
    @JavascriptInterface
    public void logEvent(String event, String params) {
        log("logEvent:" + event);

        // A malformed params string still logs the event, only without parameters.
        Bundle bundle = jsonToBundle(params);
        tracker.sendEvent(event, bundle);
    }

    /**
     * Sets a Firebase user property.
     *
     * @param name property name
     * @param value property value
     */
    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        log("setUserProperty:" + name);

        // Name and value go to Firebase unchanged, with no validation here.
        tracker.setUserProperty(name, value);
    }
}
