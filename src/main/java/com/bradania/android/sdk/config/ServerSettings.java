/*
 * Holds the URL for fetching servers together with the app ids it applies to. getUrl exposes the
 * URL only to a listed package, which Config.getServersUrl relies on.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerSettings {

    @Expose
    @SerializedName("url")
    private String urlGetServers;

    @Expose
    @SerializedName("appIds")
    private List<String> appIds;

    /**
     * Null unless the running package appears in appIds; a listed app whose JSON has no URL also
     * gets null.
     */
    public String getUrl(Context context) {

        if (isForCurrentApp(context)) {
            return urlGetServers;
        }

        return null;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Same exact, case-sensitive match as the other settings blocks; an empty list applies to no
     * app.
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
        return "GetServers{" +
                "url='" + urlGetServers + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
