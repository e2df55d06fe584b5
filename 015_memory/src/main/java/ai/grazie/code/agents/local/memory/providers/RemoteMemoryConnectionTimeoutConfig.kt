/*
 * Serializable millisecond timeouts for request, connect and socket phases when reaching remote
 * memory.
 */
package ai.grazie.code.agents.local.memory.providers

import kotlinx.serialization.Serializable

@Serializable
public data class RemoteMemoryConnectionTimeoutConfig(
    public val requestTimeoutMillis: Long = DEFAULT_TIMEOUT_MS,
    public val connectTimeoutMillis: Long = DEFAULT_TIMEOUT_MS,
    public val socketTimeoutMillis: Long = DEFAULT_TIMEOUT_MS
) {
    private companion object {
        /**
         * Any timeout the caller omits gets 60_000 ms, one minute.
         */
        private const val DEFAULT_TIMEOUT_MS: Long = 60_000L
    }
}
