// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package sdk.network

import kotlin.coroutines.jvm.internal.ContinuationImpl

class RecordCallUpdateContinuation(
    val owner: VoiceCallCollector,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    
    var pending: VoiceCallCollector? = null
    var label: Int = 0
    var result: Any? = null

    /**
     * Stores the resumed value in result and sets label's sign bit, keeping its low bits, then
     * calls the static recordCallUpdate, passing owner explicitly along with this continuation.
     */
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return VoiceCallCollector.recordCallUpdate(owner, this)
    }
}
