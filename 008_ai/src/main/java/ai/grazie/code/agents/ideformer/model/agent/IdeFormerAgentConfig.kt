package ai.grazie.code.agents.ideformer.model.agent

import kotlinx.serialization.Serializable

/**
 * Represents the configuration settings for agent.
 *
 * @property llmConfig The configuration for `LLM`.
 * @property maxAgentIterations The maximum number of agent iterations.
 */
@Serializable
public abstract class IdeFormerAgentConfig<Agent: IdeFormerAgent> {
    /**
     * The LLM config is typed by the same Agent, so a config cannot carry one meant for another
     * agent type.
     */
    public abstract val llmConfig: LLMConfig<Agent>
    public abstract val maxAgentIterations: Int
}
