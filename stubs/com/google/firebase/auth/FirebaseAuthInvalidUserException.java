// Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException (see FirebaseAuth).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
