// Stand-in for FirebaseUI Auth (it needs Firebase, absent here): signs out of the Firebase Auth
// stand-in.
package com.firebase.ui.auth;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

public final class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public Task<Void> signOut(Context context) {
        // Only Firebase Auth signs out here, while FirebaseUI also signs out of identity
        // providers.
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }
}
