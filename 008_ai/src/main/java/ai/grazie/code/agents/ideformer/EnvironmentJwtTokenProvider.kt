/*
 * Supplies the JWT from an environment variable; subscribing and invalidating do nothing.
 */
package ai.grazie.code.agents.ideformer

object EnvironmentJwtTokenProvider : JwtTokenProvider {
    override val token: String?
        get() = System.getenv("USER_STGN_JWT_TOKEN")

    override fun subscribe(onTokenChanged: (String?) -> Unit) {}

    override fun invalidate() {}
}
