// Stand-in for the key-value store library (com.fenroren.keyvaluedb): string values kept in one
// properties file, keyvalue.properties, in the folder given to open; written on every change.
package com.fenroren.keyvaluedb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class KeyValueDB {
    public static final String FILE_NAME = "keyvalue.properties";

    private static File file;
    private static Properties properties;

    private KeyValueDB() {
    }

    /**
     * Opens the store in folder (created if missing) and loads what an earlier run saved there.
     */
    public static synchronized void open(String folder) {
        File dir = new File(folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UncheckedIOException(new IOException("cannot create folder " + folder));
        }
        File f = new File(dir, FILE_NAME);
        Properties p = new Properties();
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        file = f;
        properties = p;
    }

    public static synchronized String get(String key, String defaultValue) {
        checkOpen();
        return properties.getProperty(key, defaultValue);
    }

    public static synchronized void set(String key, String value) {
        checkOpen();
        properties.setProperty(key, value);
        save();
    }

    public static synchronized void remove(String key) {
        checkOpen();
        properties.remove(key);
        save();
    }

    private static void checkOpen() {
        if (properties == null) {
            throw new IllegalStateException("KeyValueDB is not open");
        }
    }

    // Writes a temporary file and renames it over the old one, so a failed write keeps the old data.
    private static void save() {
        File tmp = new File(file.getParentFile(), FILE_NAME + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                properties.store(out, null);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp + " to " + file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
