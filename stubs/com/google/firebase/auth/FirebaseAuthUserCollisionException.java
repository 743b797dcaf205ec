// Stand-in for firebase-auth (not served here): failure for an e-mail already used by another account.
package com.google.firebase.auth;

/**
 * Extends FirebaseException directly and has no error code, while the real one extends
 * FirebaseAuthException with getErrorCode.
 */
public class FirebaseAuthUserCollisionException extends com.google.firebase.FirebaseException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
