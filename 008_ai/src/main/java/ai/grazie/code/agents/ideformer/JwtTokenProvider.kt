/*
 * Supplies a nullable JWT, with change subscription and invalidation hooks.
 */
package ai.grazie.code.agents.ideformer

interface JwtTokenProvider {
    val token: String?

    fun subscribe(onTokenChanged: (String?) -> Unit)
    fun invalidate()
}
