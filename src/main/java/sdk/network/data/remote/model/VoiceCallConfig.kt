/*
 * Voice call settings: disabled by default, with a zero-millisecond minimum duration.
 */
package sdk.network.data.remote.model

data class VoiceCallConfig(
    val minDurationMs: Long = 0L,
    val voiceCallEnabled: Boolean = false
)
