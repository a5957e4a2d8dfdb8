/*
 * Maps integer mobile data connection codes to named states, with UNKNOWN for unlisted codes.
 */
package sdk.data.model.mobile

enum class MobileDataState(val code: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    SUSPENDED(3),
    DISCONNECTING(4),
    DATA_HANDOVER_IN_PROGRESS(5),
    UNKNOWN(-1);

    companion object {
        fun fromInt(value: Int): MobileDataState {
            // An unlisted code, such as 7, matches no entry and returns UNKNOWN.
            return entries.find { it.code == value } ?: UNKNOWN
        }
    }
}
