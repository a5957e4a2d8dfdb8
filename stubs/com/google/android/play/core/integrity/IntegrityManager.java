// Stand-in for Play Integrity's IntegrityManager (it needs the Play Store app, absent here).
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class IntegrityManager {
    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        TaskCompletionSource<IntegrityTokenResponse> source = new TaskCompletionSource<>();
        // The request is ignored, while Play Integrity fails a missing or malformed nonce.
        if (IntegrityManagerFactory.token != null) {
            source.setResult(new IntegrityTokenResponse(IntegrityManagerFactory.token));
        } else {
            source.setException(new IntegrityServiceException(IntegrityManagerFactory.errorCode));
        }
        return source.getTask();
    }
}
