package ai.grazie.code.agents.local.agent

/**
 * Returns the incoming string unchanged; any edges it has receive that same string.
 */
class FinishAgentNode : LocalAIAgentNode<String, String>() {
    override suspend fun execute(context: LocalAIAgent.Stage.ExecutionContext, result: String): String {
        return result
    }
}
