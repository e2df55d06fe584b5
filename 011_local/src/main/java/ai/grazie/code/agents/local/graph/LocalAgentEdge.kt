package ai.grazie.code.agents.local.graph

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext

/**
 * An edge [to] a node: [forward] gives the next node's input for an output of the node it leaves,
 * or null when the edge does not take that output.
 */
public class LocalAgentEdge<IncomingOutput, OutgoingInput> internal constructor(
    public val to: LocalAgentNode<OutgoingInput, *>,
    internal val forward: suspend LocalAgentStageContext.(IncomingOutput) -> Passed<OutgoingInput>?,
) {
    @Suppress("UNCHECKED_CAST")
    internal suspend fun forwardUnsafe(context: LocalAgentStageContext, output: Any?): Passed<OutgoingInput>? =
        context.forward(output as IncomingOutput)

    /** A value that an edge passes on; it may be null itself. */
    public class Passed<T> internal constructor(public val value: T)
}
