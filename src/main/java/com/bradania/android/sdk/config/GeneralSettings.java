/*
 * Holds per-app switches and the country filter for optional location, read by Gson. Each query
 * scans one list for an exact match. Only the country check is case-insensitive, and only it
 * treats a null or empty list as matching everything. Every query uses its argument as the
 * receiver of the comparison, so the argument must not be null.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeneralSettings {

    @Expose
    @SerializedName("alarmWakeupIntervalPerApp") // getAlarmWakeupIntervalForApp(String appId)
    private List<AlarmWakeupInterval> alarmWakeupIntervalPerApp;

    @Expose
    @SerializedName("configDisabledPerApp") // isConfigDisabledForApp(String appId)
    private List<String> configDisabledPerApp;

    @Expose
    @SerializedName("passiveDisabledPerApp") // isPassiveDisabledForApp(String appId)
    private List<String> passiveDisabledPerApp;

    @Expose
    @SerializedName("optionalLocationPerApp") // isOptionalLocationForApp(String appId)
    private List<String> optionalLocationPerApp;

    @Expose
    @SerializedName("optionalLocationCountries") // isOptionalLocationCountry(String countryCode)
    private List<String> optionalLocationCountries;

    /**
     * True when a non-null entry equals appId; a null or empty list gives false.
     */
    public boolean isOptionalLocationForApp(String appId) {

        if (optionalLocationPerApp != null && !optionalLocationPerApp.isEmpty()) {
            for (String item : optionalLocationPerApp) {
                if (item != null && appId.contentEquals(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null or empty list means every country qualifies. Otherwise the match ignores case, so
     * "de" matches "DE", and a null entry never matches because equalsIgnoreCase(null) is false.
     */
    public boolean isOptionalLocationCountry(String countryCode) {

        if (optionalLocationCountries != null && !optionalLocationCountries.isEmpty()) {
            for (String item : optionalLocationCountries) {
                if (countryCode.equalsIgnoreCase(item)) {
                    return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * True only when appId is listed; an absent or empty list leaves config enabled for every app.
     */
    public boolean isConfigDisabledForApp(String appId) {
        if (configDisabledPerApp != null && !configDisabledPerApp.isEmpty()) {
            for (String item : configDisabledPerApp) {
                if (item != null && appId.contentEquals(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same exact match as the config check, on its own list; an absent list leaves passive
     * collection enabled.
     */
    public boolean isPassiveDisabledForApp(String appId) {

        if (passiveDisabledPerApp != null && !passiveDisabledPerApp.isEmpty()) {

            for (String item : passiveDisabledPerApp) {
                if (item != null && appId.contentEquals(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first entry whose non-null app id equals appId, so earlier duplicates win;
     * returns null when none matches.
     */
    public AlarmWakeupInterval getAlarmWakeupIntervalForApp(String appId) {

        if (alarmWakeupIntervalPerApp != null && !alarmWakeupIntervalPerApp.isEmpty()) {

            for (AlarmWakeupInterval item : alarmWakeupIntervalPerApp) {
                if (item != null && item.getAppId() != null && appId.contentEquals(item.getAppId())) {
                    return item;
                }
            }
        }

        return null;
    }


    /**
     * Shows only the wake-up interval list; the other lists are left out of the text.
     */
    @Override
    public String toString() {
        return "General{" +
                "alarmWakeupIntervalPerApp=" + alarmWakeupIntervalPerApp +
                '}';
    }
}
