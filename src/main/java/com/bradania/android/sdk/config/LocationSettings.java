/*
 * Supplies the location thresholds, timeout and type, read by Gson. Each getter returns the
 * configured value only when it is present and this block lists the running app's package.
 * Otherwise it returns a fixed default, so callers never get null.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationSettings {

    @Expose
    @SerializedName("appIds")
    private List<String> appIds;

    @Expose
    @SerializedName("minValidAccuracy")
    private Integer minValidAccuracy;

    @Expose
    @SerializedName("maxValidAccuracy")
    private Integer maxValidAccuracy;

    @Expose
    @SerializedName("maxValidTimeMs")
    private Integer maxValidTimeMs;

    @Expose
    @SerializedName("locationTimeout")
    private Integer locationTimeout;

    @Expose
    @SerializedName("type")
    private String type;


    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Exact, case-sensitive match against the package name; a null or empty appIds list applies to
     * no app.
     */
    private boolean isForCurrentApp(Context context) {

        if (this.getAppIds() != null && !this.getAppIds().isEmpty()) {
            String packageName = context.getApplicationContext().getPackageName();
            for (String appId : this.getAppIds()) {
                if (appId != null && appId.contentEquals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Defaults to 100 when the value is missing or the block is for another app; for example, a
     * configured 50 is returned only when the package is listed.
     */
    public int getMinValidAccuracy(Context context) {
        if (this.minValidAccuracy == null ||
                !isForCurrentApp(context)) {
            return 100;
        } else {
            return minValidAccuracy;
        }
    }

    /**
     * Same rule as the minimum, with a default of 500.
     */
    public int getMaxValidAccuracy(Context context) {
        if (this.maxValidAccuracy == null ||
                !isForCurrentApp(context)) {
            return 500;
        } else {
            return maxValidAccuracy;
        }
    }

    /**
     * Falls back to 10000 under the same conditions as the other getters.
     */
    public Integer getLocationTimeout(Context context) {
        if (this.locationTimeout == null ||
                !isForCurrentApp(context)) {
            return 10000;
        } else {
            return locationTimeout;
        }
    }

    /**
     * Falls back to 60000 when the value is absent or the app is not listed.
     */
    public Integer getMaxValidTimeMs(Context context) {
        if (this.maxValidTimeMs == null ||
                !isForCurrentApp(context)) {
            return 60000;
        } else {
            return maxValidTimeMs;
        }
    }

    /**
     * Returns "SC_MAIN" unless a type is set and the block applies to this app.
     */
    public String getType(Context context) {
        if (this.type == null ||
                !isForCurrentApp(context)) {
            return "SC_MAIN";
        } else {
            return type;
        }
    }


    @Override
    public String toString() {
        return "LocationHelper{" +
                "minValidAccuracy=" + minValidAccuracy +
                ", maxValidTimeMs=" + maxValidTimeMs +
                ", type='" + type + '\'' +
                '}';
    }
}
