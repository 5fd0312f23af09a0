// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: logs each recorded exception (tag "FirebaseCrashlytics").
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /**
     * This always gives the one instance here, while the real call throws if the default
     * FirebaseApp was never initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException: null throwable ignored");
            return;
        }
        Log.d(TAG, "recordException: " + throwable.getMessage());
    }
}
