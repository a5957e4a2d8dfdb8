package sdk.data.enums

/** Whether a TrueTime is based on an NTP sync. */
enum class Trusted {
    TRUSTED,
    NOT_TRUSTED
}
