// Stand-in for Play Integrity (it needs the Play Store app, absent here). Its manager answers with
// the outcome that setOutcome chose: a token, or a failure with an error code.
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    static String token;
    static int errorCode = -1; // Integrity API is not available, until a token or another code is chosen

    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }

    /** Test control: the next requests answer this token, or fail with errorCode when token is null. */
    public static void setOutcome(String token, int errorCode) {
        IntegrityManagerFactory.token = token;
        IntegrityManagerFactory.errorCode = errorCode;
    }
}
