package ai.grazie.code.lsp.server.server

/**
 * Null when the variable is unset; it is re-read on every access.
 */
object EnvironmentJwtTokenProvider : JwtTokenProvider {
    override val token: String?
        get() = System.getenv("USER_STGN_JWT_TOKEN")

    // The token is read from the environment on each access, so there is nothing to notify or reset.
    override fun subscribe(onTokenChanged: (String?) -> Unit) {
    }

    override fun invalidate() {
    }
}
