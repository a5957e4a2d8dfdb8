package sdk.data.model.voice

/** Voice bearer of a call, from the voice network type. */
enum class CallType {
    CS,
    VOLTE,
    VONR,
    VOWIFI,
    UNKNOWN
}
