package sdk.data.enums

/** App standby bucket of the host app (UsageStatsManager.appStandbyBucket). */
enum class StandbyBucket {
    EXEMPTED,
    ACTIVE,
    WORKING_SET,
    FREQUENT,
    RARE,
    RESTRICTED,
    NEVER,
    UNKNOWN
}
