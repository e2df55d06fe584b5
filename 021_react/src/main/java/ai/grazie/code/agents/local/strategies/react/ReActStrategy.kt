/*
 * Builds a ReAct strategy on the given builder, adding a "prefill" stage only when Config.prefill
 * is set and then an unnamed main stage. Config holds the history compression settings and the
 * prefill callbacks.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.dsl.builders.LocalAgentStrategyBuilder
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.grazie.code.agents.local.environment.AgentEnvironment
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

object ReActStrategy {
    data class Config(
        val history: History? = null,
        val prefill: Prefill? = null,
    ) {
        data class History(
            val strategy: HistoryCompressionStrategy,
            val isTooBig: (Prompt) -> Boolean,
        )

        /**
         * Both callbacks take the environment as receiver, and by default they return no messages,
         * so even an empty Prefill() still creates the prefill stage.
         */
        data class Prefill(
            val onStart: suspend AgentEnvironment.(Prompt, String) -> List<Message> = { _, _ -> listOf() },
            val onToolCall: suspend AgentEnvironment.(Prompt, String, Message.Tool.Call, ReceivedToolResult) -> List<Message> = { _, _, _, _ -> listOf() },
        )
    }

    fun create(
        config: Config = Config(),
        builder: LocalAgentStrategyBuilder,
    ): LocalAgentStrategyBuilder = builder.apply {
        // The prefill stage only exists when the config provides prefill callbacks
        if (config.prefill != null) {
            stage(name = "prefill") {
                prefillStage(config)
            }
        }

        // The main stage is registered after the optional prefill stage and gets the same config.
        stage {
            mainStage(config)
        }
    }
}
