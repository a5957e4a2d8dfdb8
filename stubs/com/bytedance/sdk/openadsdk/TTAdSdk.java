// Stand-in for the Pangle SDK's TTAdSdk (an ad SDK, not had here): starts once per process and
// serves stand-in ads. The public static fields are the test controls and what the SDK was asked.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class TTAdSdk {
    /** 0: init succeeds; else init fails with this code. */
    public static int initErrorCode;
    /** 0: loads deliver an ad; else loads fail with this code. */
    public static int loadErrorCode;
    /** List loads (feed, banner) deliver an empty list. */
    public static boolean emptyFill;
    /** Express ads fail to render. */
    public static boolean renderFails;

    public static TTAdConfig config;
    public static int initCount;
    public static int coppa = -1;
    /** The slots of every load, in order. */
    public static final List<AdSlot> requests = new ArrayList<>();

    private static boolean initSuccess;
    private static final TTAdManager manager = new TTAdManager();

    private TTAdSdk() {
    }

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    /**
     * The context is ignored here, while the real SDK needs it to start.
     */
    public static void init(Context context, TTAdConfig adConfig, InitCallback callback) {
        initCount++;
        config = adConfig;
        coppa = adConfig.getCoppa();
        if (initErrorCode != 0) {
            callback.fail(initErrorCode, "init failed");
            return;
        }
        initSuccess = true;
        callback.success();
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static void setCoppa(int value) {
        coppa = value;
    }

    public static TTAdManager getAdManager() {
        return manager;
    }

    /** Back to a fresh, not started SDK. */
    public static void reset() {
        initSuccess = false;
        initErrorCode = 0;
        loadErrorCode = 0;
        emptyFill = false;
        renderFails = false;
        config = null;
        initCount = 0;
        coppa = -1;
        requests.clear();
    }
}
