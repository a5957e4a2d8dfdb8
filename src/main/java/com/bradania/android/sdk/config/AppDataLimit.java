/*
 * Holds one per-app mobile data limit read from JSON by Gson, pairing an app id with a boxed limit
 * that stays null when the JSON leaves it out.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppDataLimit {

    @Expose
    @SerializedName("appId")
    private String appId;

    @Expose
    @SerializedName("limit")
    private Long limit;

    public String getAppId() {
        return appId;
    }

    public Long getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "MaxMobileMBPerApp{" +
                "appId='" + appId + '\'' +
                ", limit=" + limit +
                '}';
    }

}
