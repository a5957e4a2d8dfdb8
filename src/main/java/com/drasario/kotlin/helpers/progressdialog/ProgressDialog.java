/*
 * The platform's progress dialog, which records each flag passed to setCancelable so that
 * isCancelable can report it; the flag is true until set.
 */
package com.drasario.kotlin.helpers.progressdialog;

import android.content.Context;

/**
 * The platform's modal progress dialog, which also tells whether it can be cancelled.
 */
@SuppressWarnings("deprecation")
public class ProgressDialog extends android.app.ProgressDialog {
    private boolean cancelable = true;

    public ProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void setCancelable(boolean flag) {
        // Stored before the call is passed on, so the recorded value matches what the dialog was
        // told.
        cancelable = flag;
        super.setCancelable(flag);
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
