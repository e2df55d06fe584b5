package ai.grazie.code.agents.local.agent

abstract class LocalAIAgentNode<Input, Output> {
    abstract suspend fun execute(context: LocalAIAgent.Stage.ExecutionContext, input: Input): Output

    @Suppress("UNCHECKED_CAST")
    internal suspend fun executeUnsafe(context: LocalAIAgent.Stage.ExecutionContext, input: Any?): Any? =
        execute(context, input as Input)

    /**
     * Outgoing edges in insertion order; each one accepts this node's Output type.
     */
    val edges = mutableListOf<Edge<Output, *>>()
}
