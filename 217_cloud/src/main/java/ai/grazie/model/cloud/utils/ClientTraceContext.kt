package ai.grazie.model.cloud.utils

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The trace id that the calls of one client operation share, carried in the coroutine context.
 */
class ClientTraceContext(val traceId: String) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ClientTraceContext> {
        fun random(): ClientTraceContext = ClientTraceContext(java.util.UUID.randomUUID().toString())
    }
}
