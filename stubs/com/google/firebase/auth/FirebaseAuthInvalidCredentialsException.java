// Stand-in for firebase-auth (not served here): failure for a malformed e-mail or a wrong e-mail/password.
package com.google.firebase.auth;

/**
 * Extends FirebaseException directly and has no error code, while the real one extends
 * FirebaseAuthException, which carries getErrorCode, so code catching FirebaseAuthException misses
 * it here.
 */
public class FirebaseAuthInvalidCredentialsException extends com.google.firebase.FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
