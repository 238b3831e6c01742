// Plain stand-in for FirebaseAnalytics: the served one clashes with the support libraries. It records nothing.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    public static FirebaseAnalytics getInstance(Context context) {
        // Builds a new object on each call, while the real getInstance returns one shared
        // instance.
        return new FirebaseAnalytics();
    }
}
