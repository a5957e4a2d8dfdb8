package sdk.data.enums

/** Who started a speed test: the host app or the heartbeat. */
enum class TestOrigin {
    FOREGROUND,
    BACKGROUND
}
