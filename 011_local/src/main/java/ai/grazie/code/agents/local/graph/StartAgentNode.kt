package ai.grazie.code.agents.local.graph

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext

/**
 * Where a stage starts; it takes and yields Unit, the stage's input is
 * [LocalAgentStageContext.stageInput].
 */
public class StartAgentNode internal constructor() : LocalAgentNode<Unit, Unit>() {
    override val name: String = "__start__"

    override suspend fun execute(context: LocalAgentStageContext, input: Unit) {}
}
