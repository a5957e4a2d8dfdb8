/*
 * Targets a debug command at particular apps and devices, read by Gson. isForCurrentApp and
 * isForCurrentDevice apply different defaults to an empty list: no app matches an empty app list,
 * but every device matches an empty device list.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.util.DeviceInfo;

import java.util.Arrays;
import java.util.List;

public class DebugCommand {

    @Expose
    @SerializedName("uniqueIds")
    private List<String> uniqueIds = null;

    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * True only when some non-null app id equals the application's package name; a null or empty
     * list gives false.
     */
    public boolean isForCurrentApp(Context context) {
        if (getAppIds() != null && !getAppIds().isEmpty()) {
            String packageName = context.getApplicationContext().getPackageName();
            for (String appId : this.getAppIds()) {
                if (appId != null && appId.contentEquals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    /**
     * A null or empty uniqueIds list applies to every device. Otherwise one entry must equal the
     * DeviceInfo unique id exactly.
     */
    public boolean isForCurrentDevice(Context context) {
        if (getUniqueIds() != null && !getUniqueIds().isEmpty()) {
            String deviceId = DeviceInfo.getInstance(context).getUniqueId();
            for (String item : this.getUniqueIds()) {
                if (item != null && item.contentEquals(deviceId)) {
                    return true;
                }
            }
        } else {
            return true; // empty - means for all devices.
        }

        return false;
    }

    @Override
    public String toString() {
        // Wrapping each list in a one-element array adds an outer pair of brackets, so the app ids
        // a and b print as "[[a, b]]" and a null list prints as "[null]".
        return "DebugCmd{" +
                "appIds=" + Arrays.toString(new List[]{appIds}) +
                ", uniqueIds=" + Arrays.toString(new List[]{uniqueIds}) +
                '}';
    }

}
