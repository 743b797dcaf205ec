// Stand-in for com.google.firebase:firebase-database (not served here): an unchecked database error.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) { super(message); }
}
