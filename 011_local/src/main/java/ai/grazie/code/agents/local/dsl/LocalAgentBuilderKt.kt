package ai.grazie.code.agents.local.dsl

import ai.grazie.code.agents.local.agent.LocalAgent

fun agent(
    id: String,
    defineStages: LocalAgentBuilder.() -> Unit
): LocalAgent {
    // All stages are defined inside the block before the agent is built.
    return LocalAgentBuilder(id).apply(defineStages).build()
}
