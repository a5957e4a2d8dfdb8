/*
 * Carries per-app overrides for the location request interval, collection times and worker session
 * limits, read by Gson. Every field is boxed and starts null, so a value missing from the JSON
 * reads as null rather than zero. Callers test isForCurrentApp before using any value.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppSettings {
    @Expose
    @SerializedName("appIds")
    public List<String> appIds = null;

    @Expose
    @SerializedName("fusedLocationRequestInterval")
    public Long fusedLocationRequestInterval = null;

    @Expose
    @SerializedName("expectedCollectionTimeSec")
    public Integer expectedCollectionTimeSec = null;

    @Expose
    @SerializedName("maxCollectionTimeSec")
    public Integer maxCollectionTimeSec = null;

    @Expose
    @SerializedName("maxValidLocationTime")
    public Integer maxValidLocationTime = null;

    @Expose
    @SerializedName("maxWorkerSessionTime")
    public Integer maxWorkerSessionTime = null;


    /**
     * Matches only when a non-null entry equals the application's package name exactly. A null or
     * empty appIds list matches no app.
     */
    public boolean isForCurrentApp(Context context) {
        if (appIds != null && !appIds.isEmpty()) {
            String packageName = context.getApplicationContext().getPackageName();
            for (String appId : this.appIds) {
                if (appId != null && appId.contentEquals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
