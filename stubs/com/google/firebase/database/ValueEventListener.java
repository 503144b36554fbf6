// Stand-in for Firebase Realtime Database (not served): the whole value of a query, called on the main looper.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    /**
     * Never called here; Firebase calls it when a read is refused.
     */
    void onCancelled(DatabaseError error);
}
