package ai.grazie.code.agents.local.agent

/**
 * Takes and yields Unit, so its edges receive no data.
 */
class StartAgentNode : LocalAIAgentNode<Unit, Unit>() {
    override suspend fun execute(context: LocalAIAgent.Stage.ExecutionContext, input: Unit) {}
}
