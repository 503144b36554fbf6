// Stand-in for Firebase Realtime Database (not served): database paths as lists of keys, checked as Firebase checks them.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Path {
    private Path() {
    }

    /** "a/b/c" (slashes at either end ignored) after the given parent path. */
    static List<String> append(List<String> parent, String path) {
        List<String> keys = new ArrayList<>(parent);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(checkKey(key));
            }
        }
        return Collections.unmodifiableList(keys);
    }

    static String checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[/.#$\\[\\]\\u0000-\\u001f\\u007f].*")) {
            throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
        return key;
    }
}
