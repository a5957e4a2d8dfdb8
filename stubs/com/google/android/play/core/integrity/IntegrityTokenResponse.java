// Stand-in for Play Integrity's IntegrityTokenResponse (it needs the Play Store app, absent here).
package com.google.android.play.core.integrity;

public final class IntegrityTokenResponse {
    private final String token;

    IntegrityTokenResponse(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
