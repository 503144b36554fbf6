// Stand-in for Firebase Auth's FirebaseUser (not served): the signed-in user, with no members called.
package com.google.firebase.auth;

public class FirebaseUser {
}
