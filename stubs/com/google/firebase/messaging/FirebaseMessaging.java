// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: keeps and logs the auto-init flag (tag "FirebaseMessaging").
package com.google.firebase.messaging;

import android.util.Log;

public final class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * This starts true on each run and is not kept, while the real flag defaults from the manifest
     * and persists across launches.
     */
    private volatile boolean autoInitEnabled = true;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
        Log.d(TAG, "setAutoInitEnabled: " + enable);
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
