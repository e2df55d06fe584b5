/*
 * Defines serializable identifiers for simple one-shot and chat agents backed by Grazie or OpenAI,
 * each with an id built from a provider prefix and the agent type's identifier. Each provider's
 * companion returns OneShot as its default, and calling the companion like a function yields that
 * same object. OpenAI also has a config that holds its LLM configuration, an optional system
 * prompt and a maximum agent iteration count.
 */
package ai.grazie.code.agents.ideformer.model.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public abstract class IdeFormerAgent {
    public companion object;

    public object Simple {
        @Serializable
        public enum class SimpleAgentType(public val identifier: String) {
            ONE_SHOT("one-shot"),
            CHAT("chat");
        }

        @Serializable
        public sealed class Grazie(public val type: SimpleAgentType) : GrazieDefault("simple-grazie-${type.identifier}") {
            public companion object {
                public val default: IdeFormerAgent get() = OneShot

                public operator fun invoke(): IdeFormerAgent = default
            }

            @Serializable
            public data object OneShot : Grazie(type = SimpleAgentType.ONE_SHOT)

            @Serializable
            public data object Chat : Grazie(type = SimpleAgentType.CHAT)
        }

        @Serializable
        public sealed class OpenAI(public val type: SimpleAgentType) : IdeFormerAgent() {
            /**
             * The id is assigned directly here, so OneShot's id is "simple-openai-one-shot".
             */
            override val id: String = "simple-openai-${type.identifier}"

            public companion object {
                public val default: IdeFormerAgent get() = IdeFormerAgent.Simple.OpenAI.OneShot

                public operator fun invoke(): IdeFormerAgent = IdeFormerAgent.Simple.OpenAI.default
            }

            @Serializable
            public data object OneShot : OpenAI(type = SimpleAgentType.ONE_SHOT)

            @Serializable
            public data object Chat : OpenAI(type = SimpleAgentType.CHAT)

            @Serializable
            public data class Config(
                @SerialName("llm_config")
                override val llmConfig: LLMConfig<OpenAI>,
                @SerialName("system_prompt")
                public val systemPrompt: AgentSystemPrompt? = null,
                @SerialName("max_agent_iterations")
                override val maxAgentIterations: Int = 50,
            ) : IdeFormerAgentConfig<OpenAI>() {
                public companion object
            }
        }
    }
}
