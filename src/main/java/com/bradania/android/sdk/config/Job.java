/*
 * Holds one job as Gson decodes it from the config JSON, each field under the JSON key in its
 * @SerializedName and read only when the Gson instance honours @Expose. The getters hand back the
 * decoded values as they are, so a caller must check each list for null before iterating.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A configured job with targeting lists, a grid size, areas to test or ignore, and the commands to
 * run. Each list is null when absent from the JSON.
 */
public class Job {

    /**
     * Boxed, so null marks a missing value rather than zero.
     */
    @Expose
    @SerializedName("hourlyFrequency")
    public Double hourlyFrequency;

    /**
     * Filled from the JSON key "id", not "jobId", so renaming this field leaves decoding
     * unchanged.
     */
    @Expose
    @SerializedName("id")
    private String jobId;

    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;

    @Expose
    @SerializedName("countries")
    private List<String> countries = null;

    @Expose
    @SerializedName("sdkVersions")
    private List<String> sdkVersions = null;


    /**
     * Reads as 0 when the JSON omits it.
     */
    @Expose
    @SerializedName("gridSize")
    private long gridSize;

    @Expose
    @SerializedName("testAreas")
    private List<TestArea> testAreas = null;

    @Expose
    @SerializedName("ignoreAreas")
    private List<IgnoreArea> ignoreAreas = null;

    @Expose
    @SerializedName("actionBufferExpireTime")
    @Deprecated
    private long actionBufferExpireTime = 0L;

    @Expose
    @SerializedName("commands")
    private List<Command> commands = null;

    public String getJobId() {
        return jobId;
    }

    /**
     * Returns the decoded list itself, not a copy, so edits a caller makes show up in this job;
     * null when "testAreas" was absent.
     */
    public List<TestArea> getTestAreas() {
        return testAreas;
    }

    public List<String> getCountries() {
        return countries;
    }

    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    public long getGridSize() {
        return gridSize;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public List<String> getSdkVersions() {
        return sdkVersions;
    }
}
