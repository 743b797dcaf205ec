// Stand-in for com.google.firebase:firebase-database (not served here): the process's one database,
// kept in memory (Store).
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    /**
     * Needs no initialized FirebaseApp here, unlike the library's getInstance.
     */
    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference() { return new DatabaseReference(""); }

    /** For tests: empties the whole tree and drops every listener, without calling any of them. */
    public static void resetForTests() { Store.reset(); }
}
