// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: holds no values; fetchAndActivate completes
// at once (a real play-services-tasks Task) with nothing new activated.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    // Nothing ever puts a value here, so every key reads as "" / false.
    private final Map<String, String> values = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Boolean> fetchAndActivate() {
        Log.d(TAG, "fetchAndActivate");
        // This completes with false and fetches nothing, while the real call downloads the
        // server's values and gives true when new ones were activated.
        return Tasks.forResult(false);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String value = values.get(key);
        return new Value(value == null ? "" : value);
    }

    private static final class Value implements FirebaseRemoteConfigValue {

        private final String value;

        Value(String value) {
            this.value = value;
        }

        @Override
        public String asString() {
            return value;
        }

        // "true", "1", "yes", "on" and the like read as true; anything else as false.
        @Override
        public boolean asBoolean() {
            String v = value.trim().toLowerCase();
            return v.equals("1") || v.equals("true") || v.equals("t") || v.equals("yes") || v.equals("y") || v.equals("on");
        }
    }
}
