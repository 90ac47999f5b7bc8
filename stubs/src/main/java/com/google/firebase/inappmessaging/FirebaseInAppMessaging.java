package com.google.firebase.inappmessaging;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase In-App Messaging, which the registry here does not serve. There is no
 * campaign server to fetch messages from, so a triggered event shows nothing; the events are kept
 * so that tests can read them.
 */
public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private final List<String> mTriggeredEvents = new ArrayList<>();

    private FirebaseInAppMessaging() {
    }

    @NonNull
    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    /** Signals an analytics-style event that campaigns can be triggered on. */
    public synchronized void triggerEvent(@NonNull String eventName) {
        mTriggeredEvents.add(eventName);
    }

    /** The events triggered so far, oldest first. */
    @NonNull
    public synchronized List<String> getTriggeredEvents() {
        return Collections.unmodifiableList(new ArrayList<>(mTriggeredEvents));
    }
}
