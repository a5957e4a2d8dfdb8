// Stand-in for the Elviza mediation core's base activity (the host SDK is not had here): sends
// local broadcasts on the bus that Mediator.registerReceiver listens on.
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class AbstractElvizaActivity extends Activity {
    protected void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
