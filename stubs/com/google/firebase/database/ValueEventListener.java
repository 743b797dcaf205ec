// Stand-in for com.google.firebase:firebase-database (not served here): hears a location's or query's
// whole value, on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
