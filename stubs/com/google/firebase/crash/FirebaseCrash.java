// Plain stand-in for FirebaseCrash, which no registry serves: its log goes to the device log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void log(String message) {
        Log.w("FirebaseCrash", message);
    }
}
