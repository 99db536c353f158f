// Stand-in for Firebase Auth: signs in with a custom token issued through TokenRegistry, keeps the
// current user, on the main thread (not the real SDK).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {

    /** The app's handler implements it; nothing registers one. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Completes later on the main thread: with the token's user if TokenRegistry issued the token,
     * otherwise with an exception and the current user unchanged.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        post(() -> {
            String uid = TokenRegistry.uidFor(token);
            if (uid == null) {
                source.setException(new Exception("The custom token is not one this service issued."));
                return;
            }
            FirebaseUser user = currentUser;
            if (user == null || !user.getUid().equals(uid)) {
                user = new FirebaseUser(uid);
                currentUser = user;
            }
            source.setResult(new AuthResult(user));
        });
        return source.getTask();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
