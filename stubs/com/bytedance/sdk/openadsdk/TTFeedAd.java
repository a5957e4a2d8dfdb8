// Stand-in for the Pangle SDK's feed (native) ad (an ad SDK, not had here): plain content, a
// click on a registered view and an impression once the container is attached.
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TTFeedAd {
    private final String codeId;

    TTFeedAd(String codeId) {
        this.codeId = codeId;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view);

        void onAdShow();
    }

    /**
     * Title, description and button text are fixed here, not the served ad's text as in the real
     * SDK.
     */
    public String getTitle() {
        return "Ad " + codeId;
    }

    public String getDescription() {
        return "";
    }

    public String getButtonText() {
        return "Open";
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews,
                                           final AdInteractionListener listener) {
        for (View view : clickViews) {
            view.setOnClickListener(listener::onAdClicked);
        }
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                listener.onAdShow();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
