// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package sdk.network

import kotlin.coroutines.jvm.internal.ContinuationImpl

class PersistVoiceCallContinuation(
    val owner: VoiceCallCollector,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    
    var pending: VoiceCallCollector? = null
    var label: Int = 0
    var result: Any? = null

    /**
     * Stores the resumed value in result, sets the sign bit of label while keeping its low bits,
     * then re-enters owner.persistVoiceCall with this continuation.
     */
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return owner.persistVoiceCall(this)
    }
}
