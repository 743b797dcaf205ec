// Stand-in for firebase-auth (com.google.firebase:firebase-auth, not served here): e-mail/password
// accounts kept in memory for the process; Tasks complete later on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /** Accounts by lower-case e-mail. */
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    /**
     * Kept only in memory, so a new process starts signed out, while the real SDK keeps the
     * signed-in user across restarts.
     */
    private FirebaseUser current;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** For tests and runs: forgets every account and listener and signs out. */
    public static void reset() {
        INSTANCE.accounts.clear();
        INSTANCE.listeners.clear();
        INSTANCE.current = null;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return later(() -> {
            FirebaseUser u = accounts.get(key(email));
            if (u == null || !u.password.equals(password)) {
                throw new FirebaseAuthInvalidCredentialsException("Wrong e-mail or password");
            }
            signIn(u);
            return new AuthResult(u);
        });
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return later(() -> {
            checkNewEmail(email);
            checkPassword(password);
            FirebaseUser u = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, password);
            accounts.put(key(email), u);
            signIn(u);
            return new AuthResult(u);
        });
    }

    /**
     * Sends no mail and only fails, with a plain FirebaseException, when no account has the
     * address; the real call e-mails a reset link.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        return later(() -> {
            if (accounts.get(key(email)) == null) throw new FirebaseException("No user with this e-mail");
            return null;
        });
    }

    public void signOut() {
        current = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void signIn(FirebaseUser u) {
        current = u;
        notifyListeners();
    }

    private void notifyListeners() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AuthStateListener l : new ArrayList<>(listeners)) l.onAuthStateChanged(this);
        });
    }

    void checkNewEmail(String email) throws FirebaseException {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+")) {
            throw new FirebaseAuthInvalidCredentialsException("The e-mail address is badly formatted");
        }
        if (accounts.containsKey(key(email))) {
            throw new FirebaseAuthUserCollisionException("The e-mail address is already in use");
        }
    }

    static void checkPassword(String password) throws FirebaseException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("The password must be 6 characters long or more");
        }
    }

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }

    /** Runs the work later on the main thread and completes the returned Task with its outcome. */
    static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
