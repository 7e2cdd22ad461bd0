// Stand-in for the realtime database SDK's entry point: one in-memory tree of nested maps for the
// process (nothing is sent anywhere); references read and write it.
package com.google.oldsdk.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final Map<String, Object> root = new LinkedHashMap<>();
    private boolean persistenceEnabled = false;

    private FirebaseDatabase() {
    }

    /**
     * The default instance.
     */
    public static FirebaseDatabase c() {
        return instance;
    }

    public synchronized void setPersistenceEnabled(boolean enabled) {
        // This only stores the flag; the SDK caches data on disk and rejects the call after first
        // use.
        persistenceEnabled = enabled;
    }

    public synchronized boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }

    /**
     * The reference at that path ("a/b").
     */
    public DatabaseReference f(String path) {
        return new DatabaseReference(this, path);
    }
}
