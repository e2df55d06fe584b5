package ai.grazie.debug

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Whether the call being served was asked to provide debug information; kept in the call's coroutine context.
 */
class DebugData(val isEnabled: Boolean) : AbstractCoroutineContextElement(DebugData) {
    companion object Key : CoroutineContext.Key<DebugData>
}
