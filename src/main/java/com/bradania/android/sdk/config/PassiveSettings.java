/*
 * Supplies settings for passive collection, read by Gson. Some getters look in two layers: they
 * first take the first AppSettings entry that matches the package and has the value set, then the
 * block-level field if this block lists the package. Some then fall back to a fixed default or to
 * null. The throughput, charging-session and detail getters skip the per-app layer and use only
 * the block field. A matching AppSettings entry whose own field is null does not stop the search,
 * so a later matching entry can still supply the value.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PassiveSettings {

    @Expose
    @SerializedName("appIds")
    private List<String> appIds;

    @Expose
    @SerializedName("maxValidLocationTime")
    private Integer maxValidLocationTime;

    @Expose
    @SerializedName("maxWorkerSessionTime")
    private Integer maxWorkerSessionTime;

    @Expose
    @SerializedName("maxWorkerSessionTimeInCharging")
    private Integer maxWorkerSessionTimeInCharging;

    /**
     * Public and read directly, with no app check or default applied here.
     */
    @Expose
    @SerializedName("maxSendLimitMB")
    public Integer maxSendLimitMB;

    @Expose
    @SerializedName("throughputPercentLimitForNonActiveTests")
    private Integer throughputPercentLimitForNonActiveTests;

    @Expose
    @SerializedName("throughputPercentLimitForActiveTests")
    private Integer throughputPercentLimitForActiveTests;

    @Expose
    @SerializedName("sendThroughputDetailResults")
    private Integer sendThroughputDetailResults;

    @Expose
    @SerializedName("expectedCollectionTimeSec")
    private Integer expectedCollectionTimeSec;

    @Expose
    @SerializedName("maxCollectionTimeSec")
    private Integer maxCollectionTimeSec;

    @Expose
    @SerializedName("isIndoorOutdoorDetection")
    public Boolean indoorOutdoorDetection;

    @Expose
    @SerializedName("isEnablePingModule")
    public Boolean enablePingModule;

    @Expose
    @SerializedName("pingHost")
    public String pingHost;

    @Expose
    @SerializedName("pingTimeout")
    public Long pingTimeout;

    @Expose
    @SerializedName("pingCount")
    public Integer pingCount;

    @Expose
    @SerializedName("appSettings")
    private List<AppSettings> appSettings;



    // Per-app settings win over the general values below.
    public Long getFusedLocationInterval(Context context) {

        // Converts the per-app interval by a factor of 1000, so 5 becomes 5000. There is no
        // block-level fallback: with no per-app value the result is null.
        if (appSettings != null) {
            for (AppSettings item : appSettings) {
                if (item.isForCurrentApp(context)) {
                    if (item.fusedLocationRequestInterval != null) {
                        return item.fusedLocationRequestInterval * 1000L;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Order: per-app value, then the block value if this block lists the app, then null.
     */
    public Integer getExpectedCollectionTimeSec(Context context) {

        if (appSettings != null) {
            for (AppSettings item : appSettings) {
                if (item.isForCurrentApp(context)) {
                    if (item.expectedCollectionTimeSec != null) {
                        return item.expectedCollectionTimeSec;
                    }
                }
            }
        }

        if ((expectedCollectionTimeSec != null) && isForCurrentApp(context)) {
            return expectedCollectionTimeSec;
        }

        return null;
    }

    /**
     * Same two-layer lookup as the expected time, ending in null.
     */
    public Integer getMaxCollectionTimeSec(Context context) {

        if (appSettings != null) {
            for (AppSettings item : appSettings) {
                if (item.isForCurrentApp(context)) {
                    if (item.maxCollectionTimeSec != null) {
                        return item.maxCollectionTimeSec;
                    }
                }
            }
        }

        if ((maxCollectionTimeSec != null) && isForCurrentApp(context)) {
            return maxCollectionTimeSec;
        }

        return null;
    }

    /**
     * Same lookup, but ends in 30 instead of null, so the int return never unboxes a null.
     */
    public int getMaxValidLocationTime(Context context) {

        if (appSettings != null) {
            for (AppSettings item : appSettings) {
                if (item.isForCurrentApp(context)) {
                    if (item.maxValidLocationTime != null) {
                        return item.maxValidLocationTime;
                    }
                }
            }
        }

        if ((maxValidLocationTime != null) && isForCurrentApp(context)) {
            return maxValidLocationTime;
        }

        return 30;
    }

    /**
     * Declared as Integer, but it never returns null because the last step falls back to 540.
     */
    public Integer getMaxWorkerSessionTime(Context context) {

        if (appSettings != null) {
            for (AppSettings item : appSettings) {
                if (item.isForCurrentApp(context)) {
                    if (item.maxWorkerSessionTime != null) {
                        return item.maxWorkerSessionTime;
                    }
                }
            }
        }

        return (maxWorkerSessionTime != null && isForCurrentApp(context)) ? maxWorkerSessionTime : 540;
    }

    /**
     * Uses only the block-level value, with no per-app lookup; the default is 540.
     */
    public int getMaxWorkerSessionTimeInCharging(Context context) {
        return (maxWorkerSessionTimeInCharging != null && isForCurrentApp(context)) ? maxWorkerSessionTimeInCharging : 540;
    }

    /**
     * Block-level value if set and the app is listed, else 30; the active-test limit below follows
     * the same rule.
     */
    public int getThroughputPercentLimitForNonActiveTests(Context context) {
        return (throughputPercentLimitForNonActiveTests != null && isForCurrentApp(context)) ? throughputPercentLimitForNonActiveTests : 30;
    }

    public int getThroughputPercentLimitForActiveTests(Context context) {
        return (throughputPercentLimitForActiveTests != null && isForCurrentApp(context)) ? throughputPercentLimitForActiveTests : 30;
    }

    /**
     * Defaults to 1 when the value is absent or the block is for another app.
     */
    public int getSendThroughputDetailResults(Context context) {
        return (sendThroughputDetailResults != null && isForCurrentApp(context)) ? sendThroughputDetailResults : 1;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * A null or empty appIds list makes every block-level value fall back to its default.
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


}
