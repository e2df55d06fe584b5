/*
 * Builds named agent graph strategies that take a String and return a String: one plain LLM call,
 * a ReAct loop with a caller-chosen config, or a ReAct loop with history compression. Each factory
 * passes its id to strategy and fills the graph inside the lambda, where this is the builder that
 * is handed on to ReActStrategy.create.
 */
package ai.grazie.code.agents.local.strategies

import ai.grazie.code.agents.local.strategies.call.SingleCallStrategy
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.koog.agents.core.agent.entity.AIAgentGraphStrategy
import ai.grazie.code.agents.local.dsl.builders.strategy
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy

public object LocalAgentStrategies {
    public object Call {
        public fun single(id: String): AIAgentGraphStrategy<String, String> = strategy(id) {
            SingleCallStrategy()
        }
    }

    public object ReAct {
        public fun standard(
            id: String,
            config: ReActStrategy.Config = ReActStrategy.Config()
        ): AIAgentGraphStrategy<String, String> = strategy(id) {
            ReActStrategy.create(config, this)
        }

        /**
         * Creates basic LLM strategy with compression enabled by default.
         * In case the history is too long or there are more than 150 messages in the history,
         * the history is automatically compressed.
         */
        public fun compressing(
            id: String,
            strategy: HistoryCompressionStrategy
        ): AIAgentGraphStrategy<String, String> = strategy(id) {
            ReActStrategy.create(
                config = ReActStrategy.Config(
                    history = ReActStrategy.Config.History(
                        historyCompressionStrategy = strategy,
                        historyCompressionThreshold = { prompt ->
                            val MAX_MESSAGES = 150
                            val MAX_CHARS = 400_000

                            val headOverflow = prompt.messages.size > MAX_MESSAGES
                            val tailOverflow = prompt.messages.sumOf { it.content.length } > MAX_CHARS

                            headOverflow || tailOverflow
                        }
                    )
                ),
                this
            )
        }
    }
}
