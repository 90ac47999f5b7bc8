package com.dorritor.ja.catalogue.webview.bridge;

import androidx.annotation.NonNull;

import b.c.d.o;

/** Sends a bridge handler's JSON reply back to the page. */
public interface ResponseCallback {
    void onResponse(@NonNull o response);
}
