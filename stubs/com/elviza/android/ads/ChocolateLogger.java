// Stand-in for the Elviza mediation core's logger (the host SDK is not had here): writes to the
// Android log.
package com.elviza.android.ads;

import android.util.Log;

public final class ChocolateLogger {
    private ChocolateLogger() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
