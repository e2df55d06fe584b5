/*
 * Factory functions that build named String-to-String agent graph strategies, each offering every
 * tool through ToolSelectionStrategy.ALL. The ReAct variants hand graph construction to
 * ReActStrategy.create, passing the strategy builder as the receiver. Call.single instead wires up
 * a single LLM request.
 */
package ai.grazie.code.agents.local.strategies

import ai.grazie.code.agents.local.strategies.call.SingleCallStrategy
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.koog.agents.core.agent.entity.AIAgentGraphStrategy
import ai.koog.agents.core.agent.entity.ToolSelectionStrategy
import ai.grazie.code.agents.local.dsl.builders.strategy
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy

object LocalAgentStrategies {
    object ReAct {
        fun standard(id: String, config: ReActStrategy.Config = ReActStrategy.Config()) =
            strategy<String, String>(id, ToolSelectionStrategy.ALL) {
                ReActStrategy.create(config, this@strategy)
            }

        /**
         * Builds the same graph as standard, except that the history is compressed with the given
         * strategy once the predicate below returns true. For example, 151 messages trigger it,
         * and so do 100 messages averaging 4,001 characters, since that totals 400,100.
         */
        fun compressing(id: String, strategy: HistoryCompressionStrategy) =
            strategy<String, String>(id, ToolSelectionStrategy.ALL) {
                ReActStrategy.create(
                    ReActStrategy.Config(
                        // Compress once the history has too many messages or too much text
                        ReActStrategy.Config.History(strategy) { prompt ->
                            prompt.messages.size > 150 || prompt.messages.sumOf { it.content.length } > 400_000
                        }
                    ),
                    this@strategy
                )
            }
    }

    object Call {
        fun single(id: String) =
            strategy<String, String>(id, ToolSelectionStrategy.ALL) {
                SingleCallStrategy()
            }
    }
}
