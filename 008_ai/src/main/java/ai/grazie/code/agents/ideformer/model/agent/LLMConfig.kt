package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.serialization.LLMConfigSerializer
import kotlinx.serialization.Serializable

/**
 * Represents the base marker for `LLM` configurations to be used in the client.
 */
@Serializable(with = LLMConfigSerializer::class)
public abstract class LLMConfig<Agent: IdeFormerAgent> : BaseLLMConfig {

    /**
     * An object that contains the precondition error messages.
     *
     * @property MAX_TOKENS The error message for the maximum tokens limit.
     * @property TIMEOUT The error message for the timeout setting.
     * @property RETRIES The error message for the number of retries.
     */
    protected object Precondition {
        /**
         * These are message texts only. Nothing in this class applies them, and subclasses reach
         * them because the object is protected.
         */
        const val MAX_TOKENS = "Token sampling limit must be positive!"
        const val TIMEOUT = "Timeout must be positive!"
        const val RETRIES = "Number of retries must be positive!"
    }
}
