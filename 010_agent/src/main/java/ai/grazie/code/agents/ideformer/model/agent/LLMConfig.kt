/*
 * Abstract base holding mutable, nullable connection settings; each property stays null until a
 * caller assigns it, and the nested object holds message strings for positive-value checks.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.core.grazie.GrazieEnvironment
import ai.grazie.code.agents.ideformer.connection.auth.ProxyConfiguration
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion

abstract class LLMConfig {
    /**
     * Each header name maps to a list of values.
     */
    public var headers: Map<String, List<String>>? = null
    public var proxyConfiguration: ProxyConfiguration? = null
    public var grazieEnvironment: GrazieEnvironment? = null
    public var clientAuthType: AuthType? = null
    public var clientAuthVersion: AuthVersion? = null

    /**
     * Protected, so only subclasses can reach these messages.
     */
    protected object Precondition {
        const val MAX_TOKENS = "Token sampling limit must be positive!"
        const val TIMEOUT = "Timeout must be positive!"
        const val RETRIES = "Number of retries must be positive!"
    }
}
