package ai.grazie.code.agents.local.graph

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext

/** A step of a stage's graph: it turns its [Input] into its [Output], which its [edges] pass on. */
public abstract class LocalAgentNode<Input, Output> {
    public abstract val name: String

    public abstract suspend fun execute(context: LocalAgentStageContext, input: Input): Output

    @Suppress("UNCHECKED_CAST")
    internal suspend fun executeUnsafe(context: LocalAgentStageContext, input: Any?): Any? =
        execute(context, input as Input)

    /**
     * Outgoing edges in insertion order; each one accepts this node's Output type.
     */
    internal val edges = mutableListOf<LocalAgentEdge<Output, *>>()
}

/** A node that runs [body]. */
internal class SimpleAgentNode<Input, Output>(
    override val name: String,
    private val body: suspend LocalAgentStageContext.(Input) -> Output,
) : LocalAgentNode<Input, Output>() {
    override suspend fun execute(context: LocalAgentStageContext, input: Input): Output = context.body(input)
}
