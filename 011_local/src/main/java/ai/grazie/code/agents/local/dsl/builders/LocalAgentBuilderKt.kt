package ai.grazie.code.agents.local.dsl.builders

import ai.grazie.code.agents.local.agent.LocalAgentStrategy

/** Builds the strategy [id] from the stages that [defineStages] defines. */
public fun strategy(
    id: String,
    defineStages: LocalAgentStrategyBuilder.() -> Unit
): LocalAgentStrategy {
    // All stages are defined inside the block before the agent is built.
    return LocalAgentStrategyBuilder(id).apply(defineStages).build()
}

/** The same as [strategy]. */
public fun agent(id: String, defineStages: LocalAgentStrategyBuilder.() -> Unit): LocalAgentStrategy = strategy(id, defineStages)
