/*
 * Each call to show registers a fresh receiver for the PANGLE_EVENT_ACTION broadcast through the
 * mediator, then launches the ad activity with the partner name and, when set, the placement.
 * Event names arriving on that receiver map to the shown, completed, dismissed and failed
 * callbacks of the mediator's listener. Impression and completion leave the receiver in place,
 * while the first destroyed or error event unregisters it and ends the show.
 */
package com.elviza.android.ads.pangle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationRewardVideoListener;

/**
 * Starts PangleRewardedAdActivity and turns its event broadcasts into reward-listener calls.
 */
final class PangleRewardedHelper {
    private final PangleMediator mediator;

    PangleRewardedHelper(PangleMediator mediator) {
        this.mediator = mediator;
    }

    void show() {
        // Read once per show and captured by the receiver, so a listener set on the mediator
        // afterwards is never called for this ad.
        final MediationRewardVideoListener listener = mediator.getRewardVideoListener();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getStringExtra(PangleMediator.EVENT_NAME_KEY);
                ChocolateLogger.i(PangleMediator.TAG, "rewarded event: " + event);
                if (PangleMediator.IMPRESSION_EVENT.equals(event)) {
                    if (listener != null) {
                        listener.onRewardedVideoShown(mediator);
                    }
                } else if (PangleMediator.COMPLETED_EVENT.equals(event)) {
                    if (listener != null) {
                        listener.onRewardedVideoCompleted(mediator);
                    }
                } else if (PangleMediator.DESTROYED_EVENT.equals(event)) {
                    // The screen is closed: no more events for this show.
                    mediator.unregisterEventReceiver(this);
                    if (listener != null) {
                        listener.onRewardedVideoDismissed(mediator);
                    }
                } else if (PangleMediator.VIDEO_ERROR_EVENT.equals(event)
                        || PangleMediator.ERROR_EVENT.equals(event)) {
                    mediator.unregisterEventReceiver(this);
                    if (listener != null) {
                        // Both error names take this path; the raw event name is passed as the
                        // last argument, with null and 0 before it.
                        listener.onRewardedVideoFailed(mediator, null, 0, event);
                    }
                }
            }
        };
        // Registered before startActivity so events the activity sends as soon as it opens are
        // already received.
        mediator.registerEventReceiver(receiver, new IntentFilter(PangleMediator.PANGLE_EVENT_ACTION));

        Context context = mediator.getContext();
        Intent intent = new Intent(context, PangleRewardedAdActivity.class);
        intent.putExtra(PangleMediator.PARTNER_NAME_KEY, mediator.getPartnerName());
        if (mediator.getPlacement() != null) {
            intent.putExtra(PangleMediator.PLACEMENT_KEY, mediator.getPlacement());
        }
        // A non-Activity context, such as the application context, needs this flag or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
