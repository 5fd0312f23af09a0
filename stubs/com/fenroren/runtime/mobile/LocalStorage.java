// Stand-in for the Go game runtime's Java binding (gomobile): the key-value storage that the
// runtime reads and writes through the Java side.
package com.fenroren.runtime.mobile;

public interface LocalStorage {
    byte[] get(String key);
    void set(String key, byte[] value);
}
