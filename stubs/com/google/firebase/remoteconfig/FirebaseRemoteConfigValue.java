// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: one config value, read as a string or a boolean.
package com.google.firebase.remoteconfig;

/**
 * Lacks the real interface's asLong, asDouble, asByteArray and getSource.
 */
public interface FirebaseRemoteConfigValue {
    String asString();

    boolean asBoolean();
}
