/*
 * Supplies a JWT string that may be absent, plus change subscription and invalidation.
 */
package ai.grazie.code.lsp.server.server

interface JwtTokenProvider {
    val token: String?

    fun subscribe(onTokenChanged: (String?) -> Unit)

    fun invalidate()
}
