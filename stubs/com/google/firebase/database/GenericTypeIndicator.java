// Stand-in for com.google.firebase:firebase-database (not served here): subclassed anonymously
// (new GenericTypeIndicator<Map<String, Object>>() {}) so that DataSnapshot.getValue can read the
// type argument.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
