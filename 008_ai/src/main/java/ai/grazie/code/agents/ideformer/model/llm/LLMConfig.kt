package ai.grazie.code.agents.ideformer.model.llm

import ai.grazie.code.agents.ideformer.model.agent.IdeFormerAgent
import kotlinx.serialization.Serializable

/**
 * A sealed class encompassing the configuration options for the large language models.
 * The predefined sealed subclasses can be used for each of the supported models.
 */
@Serializable
sealed class LLMConfig<Agent : IdeFormerAgent> : BaseLLMConfig {
    /**
     * Failure messages shared by the config subclasses' positivity checks; internal const keeps
     * them within this module as compile-time strings.
     */
    internal companion object Precondition {
        internal const val TIMEOUT = "Timeout must be positive!"
        internal const val RETRIES = "Number of retries must be positive!"
        internal const val MAX_TOKENS = "Token sampling limit must be positive!"
    }
}
