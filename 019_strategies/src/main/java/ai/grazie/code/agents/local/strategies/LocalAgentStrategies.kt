/*
 * Exposes ready-made agent strategies. Each factory passes an id to the strategy DSL builder and
 * fills it by calling one of the stage-building extension functions.
 */
package ai.grazie.code.agents.local.strategies

import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.dsl.builders.strategy
import ai.grazie.code.agents.local.strategies.call.SingleCallStrategy
import ai.grazie.code.agents.local.strategies.impls.StageEssayWriting
import ai.grazie.code.agents.local.strategies.react.ReactStrategy

@Suppress("UNUSED")
object LocalAgentStrategies {
    object Call {
        fun single(id: String): LocalAgentStrategy = strategy(id) {
            SingleCallStrategy()
        }
    }

    fun ReAct(id: String): LocalAgentStrategy = strategy(id) {
        ReactStrategy()
    }

    /**
     * Unlike the other factories, this id is fixed, so callers cannot name this strategy.
     */
    fun EssayWriter(): LocalAgentStrategy = strategy("web-search-essay") {
        StageEssayWriting()
    }
}
