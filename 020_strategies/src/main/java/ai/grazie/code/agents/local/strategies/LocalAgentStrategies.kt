package ai.grazie.code.agents.local.strategies

import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.dsl.builders.strategy
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.grazie.code.agents.local.strategies.call.SingleCallStrategy
import ai.grazie.code.agents.local.strategies.react.ReactStrategy
import ai.grazie.code.agents.local.strategies.react.ReactStrategyWithHistoryCompression

/**
 * Entry points grouped by mode. Each factory passes its id to the strategy builder and uses one
 * internal graph as the body.
 */
public object LocalAgentStrategies {
    /**
     * Separates LLM mode for ReAct strategy.
     * Enables calls of multiple tools.
     */
    public object ReAct {
        /**
         * Basic ReAct strategy.
         * LLM decides either to call tools or finish.
         * Finishes on text response.
         *
         * @param id Strategy id.
         * @return LocalAgent strategy instance.
         */
        public fun standard(id: String): LocalAgentStrategy {
            // The graph loops between the LLM and tool execution until the LLM answers with text.
            return strategy(id) {
                ReactStrategy()
            }
        }

        /**
         * ReAct strategy with history compression.
         *
         * @param id Strategy id.
         * @param strategy History compression strategy to use.
         * @return LocalAgent strategy instance.
         */
        public fun compressing(id: String, strategy: HistoryCompressionStrategy): LocalAgentStrategy {
            // The compression strategy is only forwarded to the graph builder. The id is used as
            // in standard().
            return strategy(id) {
                ReactStrategyWithHistoryCompression(strategy)
            }
        }
    }

    /**
     * Separates LLM mode for calls for which tools are not used.
     */
    public object Call {
        /**
         * Straightforward call to LLM, returns a single response, no loops, no tools.
         *
         * @param id Strategy id.
         * @return LocalAgent strategy instance.
         */
        public fun single(id: String): LocalAgentStrategy {
            // The graph has no tool nodes, so tool calls in the response are never executed.
            return strategy(id) {
                SingleCallStrategy()
            }
        }
    }
}
