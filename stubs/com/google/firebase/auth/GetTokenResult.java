// Stand-in for Firebase Authentication's ID-token result (see FirebaseAuth).
package com.google.firebase.auth;

/**
 * Holds only the token string; Firebase's result also carries the expiry and claims.
 */
public class GetTokenResult {
    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
