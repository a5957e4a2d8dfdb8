/*
 * Root of the configuration tree that Gson builds from JSON. It holds the version, the check
 * interval, the mobile data caps, the jobs and launch jobs, and the nested Settings. Its lookups
 * walk down to Settings, GeneralSettings or ServerSettings, and each one falls back to a fixed
 * answer when a level is missing. findLaunchJob picks the launch job that applies to the running
 * package.
 */
package com.bradania.android.sdk.config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.licensing.FreeVersionCheck;

import java.util.List;

public class Config {

    @Expose
    @SerializedName("version")
    private long configVersion;

    @Expose
    @SerializedName("lastModified")
    private long lastModified;

    @Expose
    @SerializedName("checkInterval")
    private long checkInterval;

    @Expose
    @SerializedName("maxMobileMB")
    private long maxMobileMB;

    /**
     * Defaults to false when the JSON omits "sendAdID", because Gson keeps the field initializer.
     */
    @Expose
    @SerializedName("sendAdID")
    private boolean sendAdId = false;

    @Expose
    @SerializedName("jobs")
    private List<Job> jobs = null;

    @Expose
    @SerializedName("launchJobs")
    public List<LaunchJob> launchJobs = null;

    @Expose
    @SerializedName("settings")
    private Settings settings = null;


    @Expose
    @SerializedName("maxMobileMBPerApp")
    private List<AppDataLimit> maxMobileMBPerApp = null;


    @Expose
    @SerializedName("disabledGDPRApps")
    public List<String> disabledGdprApps = null;

    @Expose
    @SerializedName("sendSignalStrengthDetails")
    public boolean sendSignalStrengthDetails = false;



    @Expose
    @SerializedName("minBatteryPercent")
    public Integer minBatteryPercent;

    @Expose
    @SerializedName("nonAppIspMb")
    public Long nonAppIspMb;

    @Expose
    @SerializedName("smTrafficMb")
    public Long smTrafficMb;

    /**
     * Scans launch jobs in list order and returns the first one that has an app id equal to the
     * package name. In the free version, an entry of "<FREE>" also matches. Returns null when
     * nothing matches or when launchJobs is null.
     */
    public LaunchJob findLaunchJob(Context context) {

        String pkg = context.getPackageName();

        if (launchJobs != null) {
            for (LaunchJob item : launchJobs) {
                for (String appId : item.appIds) {
                    if ((appId != null && appId.contentEquals(pkg)) || (FreeVersionCheck.isFreeVersion() && "<FREE>".equals(appId))) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Answers false whenever settings or their general part are absent, so optional location must
     * be turned on explicitly.
     */
    public boolean isOptionalLocationForApp(String appId) {
        if (getSettings() != null && getSettings().getGeneralSettings() != null) {
            return getSettings().getGeneralSettings().isOptionalLocationForApp(appId);
        }
        return false;
    }

    /**
     * Answers true when settings or their general part are absent, which agrees with
     * GeneralSettings treating an empty country list as all countries.
     */
    public boolean isOptionalLocationCountry(String countryCode) {
        if (getSettings() != null && getSettings().getGeneralSettings() != null) {
            return getSettings().getGeneralSettings().isOptionalLocationCountry(countryCode);
        }
        return true;
    }

    public long getCheckInterval() {
        return this.checkInterval;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public long getMaxMobileMB() {
        return maxMobileMB;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Yields the server URL only when settings exist, server settings exist and that block names
     * this app; otherwise null. getUrl runs twice, once for the null test and once for the value.
     */
    public String getServersUrl(Context context) {
        return (this.settings != null && this.settings.getServerSettings() != null && this.settings.getServerSettings().getUrl(context) != null) ? this.settings.getServerSettings().getUrl(context) : null;
    }

    public List<AppDataLimit> getMaxMobileMBPerApp() {
        return maxMobileMBPerApp;
    }


    /**
     * Prints only part of the state: launch jobs, disabled GDPR apps, the signal flag, the battery
     * minimum and the two traffic caps are not shown.
     */
    @Override
    public String toString() {
        return "Config{" +
                "version=" + configVersion +
                ", lastModified=" + lastModified +
                ", checkInterval=" + checkInterval +
                ", maxMobileMB=" + maxMobileMB +
                ", sendAdID=" + sendAdId +
                ", jobs=" + jobs +
                ", settings=" + settings +
                ", maxMobileMBPerApp=" + maxMobileMBPerApp +
                '}';
    }
}
