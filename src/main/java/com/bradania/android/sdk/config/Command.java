/*
 * Describes one command read by Gson: its id, command text, connection type, count, two intervals,
 * a roaming flag and lists of excluded hour and date ranges. isAllowedNow turns the ranges into a
 * run-now decision. It first rejects the command when the wall clock falls inside a date range,
 * then hands the hour ranges to HourRangeChecker. Primitive fields read as 0 or false when the
 * JSON leaves them out.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.util.HourRangeChecker;

import java.util.ArrayList;

public class Command {

    @Expose
    @SerializedName("id")
    private String commandId;

    @Expose
    @SerializedName("command")
    private String command;

    @Expose
    @SerializedName("connectionType")
    private String connectionType;

    /**
     * Primitive, so a missing "count" key leaves 0 rather than null; the same holds for the two
     * intervals and the roaming flag.
     */
    @Expose
    @SerializedName("count")
    private long count;

    @Expose
    @SerializedName("areaInterval")
    private long areaInterval;

    @Expose
    @SerializedName("gridInterval")
    private long gridInterval;

    @Expose
    @SerializedName("runInRoaming")
    private boolean runInRoaming;

    /**
     * The list under the excludedHourRangesHHmm key; it stays null when the key is absent, and it
     * is passed to the hour check as is.
     */
    @Expose
    @SerializedName("excludedHourRangesHHmm")
    public ArrayList<HourRange> excludedHourRanges;

    @Expose
    @SerializedName("excludeDateRanges")
    private ArrayList<DateRange> excludeDateRanges;

    // False while the current time lies inside an excluded date range, otherwise decided by the excluded hour ranges.
    public Boolean isAllowedNow() {

        // The clock is read once, so every date range is tested against the same instant.
        long currentTime = System.currentTimeMillis();

        if (excludeDateRanges != null && !excludeDateRanges.isEmpty()) {
            for (DateRange dateRange : excludeDateRanges) {
                // Both bounds are exclusive, so a time exactly at the start or end is not
                // excluded. A missing bound leaves that side of the range open.
                if ((dateRange.startMillis == null || currentTime > dateRange.startMillis)
                        && (dateRange.endMillis == null || currentTime < dateRange.endMillis)) {
                    EDebug.l("@ ConfigJobHelper::prepareGridTest()::Command skipped by date range");
                    return false;
                }
            }
        }

        // Reached only when no date range covers the current time; the possibly null hour list
        // goes to HourRangeChecker, which makes the final decision.
        return HourRangeChecker.isHourAllowed(excludedHourRanges);
    }

    public String getCommandId() {
        return commandId;
    }

    public String getCommand() {
        return command;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public long getCount() {
        return count;
    }

    public long getAreaInterval() {
        return areaInterval;
    }

    public long getGridInterval() {
        return gridInterval;
    }

    public boolean isRunInRoaming() {
        return runInRoaming;
    }



    /**
     * One excluded span of the day, kept as the raw "from" and "to" strings; this class does no
     * parsing of them.
     */
    public static class HourRange {

        @Expose
        @SerializedName("from")
        public String startTime;

        @Expose
        @SerializedName("to")
        public String endTime;

    }

    /**
     * An excluded span compared against System.currentTimeMillis, so both bounds are epoch
     * milliseconds. For example, with from=1000 and to=2000, a time of 1500 is excluded but 1000
     * and 2000 are not. A null bound leaves that side open.
     */
    public static class DateRange {
        @Expose
        @SerializedName("from")
        public Long startMillis;

        @Expose
        @SerializedName("to")
        public Long endMillis;

    }

    @Override
    public String toString() {
        return "Command{" +
                "id='" + commandId + '\'' +
                ", command='" + command + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", count=" + count +
                ", areaInterval=" + areaInterval +
                ", gridInterval=" + gridInterval +
                ", runInRoaming=" + runInRoaming +
                '}';
    }
}
