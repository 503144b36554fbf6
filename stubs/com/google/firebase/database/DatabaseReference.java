// Stand-in for Firebase Realtime Database (not served): a location in the tree: children, writes, push ids.
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Writes change the tree at once and post the listeners' events (the tree is the server here). */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(repo, Path.append(path, pathString));
    }

    /** A child with a new key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores a String, Long, Double, Boolean, Map, List or bean here; null removes the value. */
    public void setValue(Object value) {
        // Returns no Task, unlike Firebase, whose setValue and updateChildren return one that
        // completes when the server has the write.
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        writes.put(path, value);
        repo.write(writes);
    }

    /** Sets each relative path ("a" or "a/b") to its value, all in one write. */
    public void updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(Path.append(path, entry.getKey()), entry.getValue());
        }
        repo.write(writes);
    }

    public void removeValue() {
        setValue(null);
    }

    /** 8 characters of time in milliseconds, then 12 random ones, counted up within one millisecond. */
    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = random.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandomChars[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }
        return new String(id);
    }
}
