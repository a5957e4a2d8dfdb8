/*
 * Groups the app ids that a launch job applies to with its launch mode, launch frequency and
 * commands; every field is public and stays null when the JSON omits it.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LaunchJob {

    @Expose
    @SerializedName("appIds")
    public List<String> appIds = null;

    @Expose
    @SerializedName("launchMode")
    public String launchMode = null;

    @Expose
    @SerializedName("launchFrequency")
    public Double launchFrequency = null;

    @Expose
    @SerializedName("commands")
    public List<Command> commands = null;

}
