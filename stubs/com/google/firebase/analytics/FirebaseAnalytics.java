/*
 * Stand-in for Firebase Analytics: one per process; each logged event is printed and kept, in order,
 * for a host or test to read.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private final List<String> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name);
        for (String key : new TreeSet<>(params.keySet())) {
            line.append(' ').append(key).append('=').append(params.get(key));
        }
        System.out.println("[firebase] " + line);
        synchronized (events) {
            events.add(line.toString());
        }
    }

    /** Every event logged so far as "name key=value ...", keys sorted, oldest first. */
    public static List<String> logged() {
        synchronized (instance.events) {
            return new ArrayList<>(instance.events);
        }
    }
}
