// Stand-in for firebase-auth (not served here): an in-memory e-mail/password account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    String email;
    String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.later(() -> {
            if (!FirebaseAuth.key(credential.email).equals(FirebaseAuth.key(email)) || !password.equals(credential.password)) {
                throw new FirebaseAuthInvalidCredentialsException("Wrong password");
            }
            return null;
        });
    }

    /**
     * Never asks for a recent sign-in; the real call fails with
     * FirebaseAuthRecentLoginRequiredException when the last sign-in is too old.
     */
    public Task<Void> updateEmail(String newEmail) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        return FirebaseAuth.later(() -> {
            if (!FirebaseAuth.key(newEmail).equals(FirebaseAuth.key(email))) {
                auth.checkNewEmail(newEmail);
                auth.accounts.remove(FirebaseAuth.key(email));
                auth.accounts.put(FirebaseAuth.key(newEmail), this);
            }
            email = newEmail;
            return null;
        });
    }

    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.checkPassword(newPassword);
            password = newPassword;
            return null;
        });
    }
}
