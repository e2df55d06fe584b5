/*
 * Holds three connection timeouts in milliseconds, each defaulting to 60_000, and checks when
 * constructed that every one is above zero.
 */
package ai.grazie.code.agents.ideformer.connection

private fun Long.isPositive(): Boolean = this > 0L

data class IdeFormerConnectionTimeoutConfig(
        val requestTimeoutMillis: Long = DEFAULT_TIMEOUT_MS,
        val connectTimeoutMillis: Long = DEFAULT_TIMEOUT_MS,
        val socketTimeoutMillis: Long = DEFAULT_TIMEOUT_MS,
    ) {

    init {
        // require throws IllegalArgumentException when the object is constructed, and also on
        // copy(), for any value of 0 or below. For example, requestTimeoutMillis = 0 fails with
        // "Request timeout value must be positive!".
        require(requestTimeoutMillis.isPositive()) { "Request ${Precondition.TIMEOUT_NEGATIVE}" }
        require(connectTimeoutMillis.isPositive()) { "Connect ${Precondition.TIMEOUT_NEGATIVE}" }
        require(socketTimeoutMillis.isPositive()) { "Socket ${Precondition.TIMEOUT_NEGATIVE}" }
    }

    private companion object {
        private const val DEFAULT_TIMEOUT_MS: Long = 60_000L
    }

    private object Precondition {
        const val TIMEOUT_NEGATIVE: String = "timeout value must be positive!"
    }
}
