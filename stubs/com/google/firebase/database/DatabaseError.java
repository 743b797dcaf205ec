// Stand-in for com.google.firebase:firebase-database (not served here): an error reported to a
// listener or a completion listener.
package com.google.firebase.database;

/**
 * Has no error code or details, unlike the real DatabaseError with getCode and getDetails.
 */
public class DatabaseError {
    private final String message;

    private DatabaseError(String message) { this.message = message; }

    public static DatabaseError fromException(Throwable e) { return new DatabaseError("Exception: " + e); }

    public String getMessage() { return message; }

    public DatabaseException toException() { return new DatabaseException("Database error: " + message); }
}
