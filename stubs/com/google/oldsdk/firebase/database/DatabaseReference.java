// Stand-in for the realtime database SDK's reference: a path into FirebaseDatabase's in-memory
// tree. Writing the server-time marker stores the current time, as the server would.
package com.google.oldsdk.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

import time.DateValues;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The child reference.
     */
    public DatabaseReference b(String child) {
        // The child name is not checked, unlike the SDK, which rejects keys containing '.', '#',
        // '$', '[' or ']'.
        return new DatabaseReference(database, path + "/" + child);
    }

    /**
     * Sets the value at this path, replacing what was there.
     */
    @SuppressWarnings("unchecked")
    public void e(Object value) {
        // Only the CURRENT map itself is swapped for the time; the SDK also replaces the marker
        // when it sits inside a written map.
        Object stored = value == DateValues.CURRENT ? (Object) System.currentTimeMillis() : value;
        synchronized (database) {
            String[] keys = path.split("/");
            Map<String, Object> node = database.root;
            for (int i = 0; i < keys.length - 1; i++) {
                Object child = node.get(keys[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(keys[i], child);
                }
                node = (Map<String, Object>) child;
            }
            node.put(keys[keys.length - 1], stored);
        }
    }

    /**
     * The value at this path (a Map for an inner node), or null.
     */
    @SuppressWarnings("unchecked")
    public Object getValue() {
        synchronized (database) {
            Object node = database.root;
            for (String key : path.split("/")) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<String, Object>) node).get(key);
            }
            return node;
        }
    }
}
