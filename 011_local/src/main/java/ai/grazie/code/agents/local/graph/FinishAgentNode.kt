package ai.grazie.code.agents.local.graph

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext

/**
 * Where a stage ends; the string it receives is the stage's result.
 */
public class FinishAgentNode internal constructor() : LocalAgentNode<String, String>() {
    override val name: String = "__finish__"

    override suspend fun execute(context: LocalAgentStageContext, input: String): String = input
}
