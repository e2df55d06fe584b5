package ai.grazie.code.agents.local.strategies

import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.dsl.builders.strategy
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.grazie.code.agents.local.strategies.call.SingleCallStrategy
import ai.grazie.code.agents.local.strategies.react.ReActStrategy

/**
 * Each factory wraps its setup in strategy(id), so the given id names the returned strategy.
 */
public object LocalAgentStrategies {

    /**
     * Call llm to produce result.
     */
    public object Call {
        /**
         * Call LLM to produce single result.
         */
        public fun single(id: String): LocalAgentStrategy = strategy(id) { SingleCallStrategy() }
    }

    /**
     * Different versions of ReAct agent strategy: reason + act.
     */
    public object ReAct {
        /**
         * Simple version of ReAct agent strategy.
         *
         * @param config parametrization of sub-phases.
         */
        public fun standard(
            id: String,
            config: ReActStrategy.Config = ReActStrategy.Config()
        ): LocalAgentStrategy = strategy(id) { ReActStrategy.create(config, this) }

        /**
         * A version with History Compression, applied automatically once the prompt has
         * more than 150 messages or more than 400,000 characters of message content.
         *
         * @param strategy controls how the history should be compressed
         */
        public fun compressing(
            id: String,
            strategy: HistoryCompressionStrategy
        ): LocalAgentStrategy = strategy(id) {
            // Compression runs when either limit is exceeded, and both checks are strict: exactly
            // 150 messages does not trigger it, but 100 messages of 5,000 characters each (500,000
            // in total) do. Inside this block, strategy names the compression parameter, not the
            // builder function. All other config values keep their defaults.
            ReActStrategy.create(
                ReActStrategy.Config(
                    history = ReActStrategy.Config.History(
                        strategy = strategy,
                        isTooBig = { prompt -> prompt.messages.size > 150 || prompt.messages.sumOf { it.content.length } > 400_000 }
                    )
                ),
                this
            )
        }
    }
}
