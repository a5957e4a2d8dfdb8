// Stand-in for the Pangle SDK's TTAdConfig (an ad SDK, not had here): the start-up settings.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    private final String appId;
    private final boolean supportMultiProcess;
    private final int coppa;

    private TTAdConfig(Builder builder) {
        appId = builder.appId;
        supportMultiProcess = builder.supportMultiProcess;
        coppa = builder.coppa;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isSupportMultiProcess() {
        return supportMultiProcess;
    }

    public int getCoppa() {
        return coppa;
    }

    public static final class Builder {
        private String appId;
        private boolean supportMultiProcess;
        private int coppa = -1;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            supportMultiProcess = support;
            return this;
        }

        public Builder coppa(int coppa) {
            this.coppa = coppa;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
