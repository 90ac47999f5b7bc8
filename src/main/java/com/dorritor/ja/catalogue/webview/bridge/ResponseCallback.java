/*
 * A single method that receives a bridge reply as a non-null Gson JsonObject.
 */
package com.dorritor.ja.catalogue.webview.bridge;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/** Sends a bridge handler's JSON reply back to the page. */
public interface ResponseCallback {
    void onResponse(@NonNull JsonObject response);
}
