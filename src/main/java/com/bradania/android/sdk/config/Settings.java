/*
 * Holds the config's "settings" object as Gson decodes it, each section its own type under the key
 * given in @SerializedName. The getters return the decoded sections unchanged, and toString joins
 * their own toString output into one line for logging.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "settings" block of the config. Each section is null when absent, so Config checks it before
 * use.
 */
public class Settings {

    @Expose
    @SerializedName("passiveMeasurement")
    private PassiveSettings passiveMeasurement;

    /**
     * Decoded from the key "getServers", although the field and its getter say serverSettings.
     */
    @Expose
    @SerializedName("getServers")
    private ServerSettings serverSettings;

    /**
     * Decoded from "locationHelper", so search the JSON by that key, not by the field name.
     */
    @Expose
    @SerializedName("locationHelper")
    private LocationSettings locationSettings;

    @Expose
    @SerializedName("sendingResults")
    private SendingResults sendingResults;

    @Expose
    @SerializedName("foregroundModeInterval")
    private Integer foregroundModeInterval;

    @Expose
    @SerializedName("debug")
    private DebugConfig debugConfig;

    @Expose
    @SerializedName("general")
    private GeneralSettings generalSettings;

    public PassiveSettings getPassiveMeasurement() {
        return passiveMeasurement;
    }

    public ServerSettings getServerSettings() {
        return serverSettings;
    }

    public LocationSettings getLocationSettings() {
        return locationSettings;
    }

    public SendingResults getSendingResults() {
        return sendingResults;
    }

    public DebugConfig getDebugConfig() {
        return debugConfig;
    }

    /**
     * Boxed and null when the JSON leaves it out. No default is applied here.
     */
    public Integer getForegroundModeInterval() {
        return foregroundModeInterval;
    }

    public GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    @Override
    public String toString() {
        // Labels sections by their JSON keys (getServers, locationHelper, debug) rather than by
        // field names, so the logged text reads like the config itself.
        return "Settings{" +
                "passiveMeasurement=" + passiveMeasurement +
                ", getServers=" + serverSettings +
                ", locationHelper=" + locationSettings +
                ", sendingResults=" + sendingResults +
                ", foregroundModeInterval=" + foregroundModeInterval +
                ", debug=" + debugConfig +
                '}';
    }

}
