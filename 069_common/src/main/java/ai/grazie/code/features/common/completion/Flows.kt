package ai.grazie.code.features.common.completion

import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withTimeoutOrNull

/** The items that this flow gives within [timeout]; the flow then ends without an error. */
fun <T> Flow<T>.takeUntilTimeout(timeout: Duration): Flow<T> = channelFlow {
    withTimeoutOrNull(timeout) { collect { send(it) } }
}

@JvmName("takeUntilTimeoutOf")
fun <T> takeUntilTimeout(flow: Flow<T>, timeout: Duration): Flow<T> = flow.takeUntilTimeout(timeout)
