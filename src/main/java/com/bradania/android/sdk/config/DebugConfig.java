/*
 * Holds the debug commands and the sendUniqueID value that Gson reads; sendUniqueId is kept as a
 * string, not a boolean.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DebugConfig {

    @Expose
    @SerializedName("debugCommands") // DebugCommand
    private List<DebugCommand> debugCommands;

    @Expose
    @SerializedName("sendUniqueID")
    private String sendUniqueId;

    public List<DebugCommand> getDebugCommands() {
        return debugCommands;
    }

    public String getSendUniqueId() {
        return sendUniqueId;
    }
}
