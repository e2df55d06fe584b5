package ai.grazie.code.agents.ideformer

import ai.grazie.code.agents.core.JwtTokenProvider

object EnvironmentJwtTokenProvider : JwtTokenProvider {
    // The token comes from the environment and never changes, so there is nothing to notify.
    fun subscribe(onTokenChanged: (String?) -> Unit) {
    }

    override fun getToken(): String? {
        // Read on every call; null when the variable is unset.
        return System.getenv("USER_STGN_JWT_TOKEN")
    }

    /**
     * Nothing is cached, so nothing to clear.
     */
    fun invalidate() {
    }
}
