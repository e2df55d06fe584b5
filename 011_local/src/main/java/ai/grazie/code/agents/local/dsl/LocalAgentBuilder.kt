package ai.grazie.code.agents.local.dsl

import ai.grazie.code.agents.local.agent.LocalAgent

class LocalAgentBuilder internal constructor(val id: String) {
    val stages: MutableList<LocalAgent.Stage> = mutableListOf()

    /**
     * Stages are kept in call order, and names are not checked for duplicates.
     */
    fun stage(name: String = "default", build: LocalAgentStageBuilder.() -> Unit) {
        stages += LocalAgentStageBuilder(name).apply(build).build()
    }

    fun build(): LocalAgent = object : LocalAgent.WithDefaultConfig {
        override val id: String = this@LocalAgentBuilder.id
        // The agent holds this same list, so stages added after build still appear in it.
        override val stages: List<LocalAgent.Stage> = this@LocalAgentBuilder.stages
    }
}
