/*
 * Suspends, polling the condition every 100 ms, until it holds or the summed delays reach the
 * timeout; it returns without signalling which of the two happened.
 */
@file:JvmName("ConcurrencyUtilsKt")

package ai.grazie.cloud.concurrency

import ai.grazie.utils.mpp.time.Duration
import kotlinx.coroutines.delay

suspend fun waitForCondition(
    timeout: Duration = Duration.millis(500),
    condition: () -> Boolean
) {
    var time = Duration.millis(0)
    while (time.less(timeout) && !condition.invoke()) {
        delay(100)
        time = time.plus(Duration.millis(100))
    }
}
