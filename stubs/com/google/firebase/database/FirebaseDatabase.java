// Stand-in for Firebase Realtime Database (not served): the app process's one database, an in-process tree.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;

import java.util.Collections;

/**
 * One database per application: a new Application (a new process, or a new test under
 * Robolectric) gets an empty tree, and the listeners left on the previous one hear nothing more.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Application application;
    private final Repo repo = new Repo();

    private FirebaseDatabase(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            if (instance != null) {
                instance.repo.close();
            }
            instance = new FirebaseDatabase(application);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(repo, Path.append(Collections.<String>emptyList(), path));
    }
}
