// Stand-in for Play Integrity's IntegrityServiceException (it needs the Play Store app, absent here).
package com.google.android.play.core.integrity;

/**
 * Extends Exception here, while Play Integrity's IntegrityServiceException extends ApiException.
 */
public final class IntegrityServiceException extends Exception {
    private final int errorCode;

    IntegrityServiceException(int errorCode) {
        super("Integrity API error (" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
