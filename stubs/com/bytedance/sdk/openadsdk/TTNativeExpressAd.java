// Stand-in for the Pangle SDK's express (banner) ad (an ad SDK, not had here): render() makes a
// plain view of the slot's size; click() acts as the user.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTNativeExpressAd {
    private final Context context;
    private final AdSlot slot;
    private ExpressAdInteractionListener listener;
    private View view;

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * onAdShow is never called in this stub, whereas the real SDK reports it once the view is
     * shown.
     */
    public void render() {
        if (TTAdSdk.renderFails) {
            listener.onRenderFail(null, "render failed", 1);
            return;
        }
        view = new View(context);
        listener.onRenderSuccess(view, slot.getExpressViewAcceptedWidth(), slot.getExpressViewAcceptedHeight());
    }

    public void click() {
        listener.onAdClicked(view, 1);
    }
}
