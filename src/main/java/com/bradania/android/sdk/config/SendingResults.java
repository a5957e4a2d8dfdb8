/*
 * Gives the results upload URL, which isForCurrentApp gates. The URL is returned only when this
 * block's appIds names the running package, and wifiOnly is exposed as a public boxed flag.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendingResults {

    /**
     * Boxed, so it stays null when the JSON omits it; this class applies no default.
     */
    @Expose
    @SerializedName("wifiOnly")
    public Boolean wifiOnly;

    @Expose
    @SerializedName("url")
    private String urlToSend;

    @Expose
    @SerializedName("appIds")
    private List<String> appIds;

    /**
     * Returns null both when the app is not listed and when the URL itself is missing, so callers
     * cannot tell these two cases apart.
     */
    public String getUrl(Context context) {

        if (isForCurrentApp(context)) {
            return urlToSend;
        }

        return null;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Exact package name match; a null or empty list matches no app.
     */
    private boolean isForCurrentApp(Context context) {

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

    @Override
    public String toString() {
        return "SendingResults{" +
                "url='" + urlToSend + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
