// Stand-in for Firebase Auth (not served): signInWithCustomToken always succeeds and sets the current user.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** One per application, like the database: a new Application (a new test) starts signed out. */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Application application;
    private volatile FirebaseUser currentUser;

    private FirebaseAuth(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseAuth getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseAuth(application);
        }
        return instance;
    }

    /** Null until a sign-in has succeeded. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        Log.d("FirebaseAuth", "signInWithCustomToken (" + (token == null ? 0 : token.length()) + " chars)");
        // Any token, even null, succeeds at once; Firebase verifies it and can fail the task.
        currentUser = new FirebaseUser();
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {
        });
        return source.getTask();
    }
}
