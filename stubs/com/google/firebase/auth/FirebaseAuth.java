// Stand-in for Firebase Authentication (it needs Google's servers, absent here). Accounts live in
// memory: one made with createUserWithEmailAndPassword signs in; an unknown e-mail or a wrong
// password fails with the exceptions the service throws. Mails the service would send are kept in
// sentMails().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> sentMails = Collections.synchronizedList(new ArrayList<>());
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            // Always builds one, while Firebase throws IllegalStateException when no FirebaseApp
            // is initialized.
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Only an "@" is checked, while the service rejects other malformed addresses too.
        if (email == null || !email.contains("@")) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (password == null || password.length() < 6) {
            // Firebase fails this with FirebaseAuthWeakPasswordException, which this stub lacks.
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more."));
        }
        if (users.containsKey(email)) {
            // Firebase throws FirebaseAuthUserCollisionException here, not the base class.
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email);
        users.put(email, user);
        passwords.put(email, password);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        // A null password counts as wrong here, while Firebase throws IllegalArgumentException for
        // a null or empty email or password.
        if (!passwords.get(email).equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."));
        }
        return signedIn(user);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!users.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        sentMails.add("passwordReset:" + email);
        return Tasks.forResult(null);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** The mails sent, as "kind:address". */
    public List<String> sentMails() {
        return sentMails;
    }

    /** The uid an ID token was issued to, or null: what a backend asks the service. */
    public synchronized String verifyIdToken(String token) {
        return tokens.get(token);
    }

    synchronized String issueToken(FirebaseUser user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getUid());
        return token;
    }

    void mailSent(String mail) {
        sentMails.add(mail);
    }

    private Task<AuthResult> signedIn(final FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }
}
