package ai.grazie.code.agents.local.dsl.builders

import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.agent.stage.LocalAgentStage

public class LocalAgentStrategyBuilder internal constructor(public val id: String) {
    private val stages: MutableList<LocalAgentStage> = mutableListOf()

    /**
     * Stages are kept in call order, and names are not checked for duplicates. A stage is offered
     * the tools of the tool registry's stage of the same name.
     */
    public fun stage(name: String = ToolStage.DEFAULT_STAGE_NAME, build: LocalAgentStageBuilder.() -> Unit) {
        stages += LocalAgentStageBuilder(name).apply(build).build()
    }

    public fun build(): LocalAgentStrategy = LocalAgentStrategy(id, stages.toList())
}
