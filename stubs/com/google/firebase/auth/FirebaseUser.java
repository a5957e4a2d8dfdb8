// Stand-in for Firebase Authentication's user (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String uid, String email) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Issues a new token on every call and ignores forceRefresh, while Firebase reuses an
        // unexpired cached token.
        return Tasks.forResult(new GetTokenResult(auth.issueToken(this)));
    }

    public Task<Void> sendEmailVerification() {
        auth.mailSent("verification:" + email);
        return Tasks.forResult(null);
    }
}
