package ai.grazie.code.agents.local.dsl.builders

import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.graph.LocalAgentEdge.Passed
import ai.grazie.code.agents.local.graph.LocalAgentNode
import kotlin.reflect.KClass

/**
 * Builder for an edge [from] a node [to] another: [forward] takes the output of [from] and gives
 * the [IntermediateOutput] that the edge passes on so far, or null when the edge does not take it.
 * An edge is complete once its intermediate output is what [to] takes.
 */
public class LocalAgentEdgeBuilder<IncomingOutput, IntermediateOutput, OutgoingInput> internal constructor(
    internal val from: LocalAgentNode<*, IncomingOutput>,
    internal val to: LocalAgentNode<OutgoingInput, *>,
    internal val forward: suspend LocalAgentStageContext.(IncomingOutput) -> Passed<IntermediateOutput>?,
) {
    /**
     * Sets transform function for the edge
     */
    public infix fun <NewIntermediateOutput> transformed(
        newTransform: suspend LocalAgentStageContext.(IntermediateOutput) -> NewIntermediateOutput
    ): LocalAgentEdgeBuilder<IncomingOutput, NewIntermediateOutput, OutgoingInput> = LocalAgentEdgeBuilder(from, to) { output ->
        forward(output)?.let { Passed(newTransform(it.value)) }
    }

    /**
     * Defines custom condition for the edge: it is checked on what the edge passes on so far, after
     * the conditions and transforms before it.
     */
    public infix fun onCondition(
        condition: suspend LocalAgentStageContext.(IntermediateOutput) -> Boolean
    ): LocalAgentEdgeBuilder<IncomingOutput, IntermediateOutput, OutgoingInput> = LocalAgentEdgeBuilder(from, to) { output ->
        forward(output)?.takeIf { condition(it.value) }
    }

    /**
     * Defines edge to pass the output on only if it is an instance of [NewIntermediateOutput]
     */
    public infix fun <NewIntermediateOutput : Any> onIsInstance(
        kClass: KClass<NewIntermediateOutput>
    ): LocalAgentEdgeBuilder<IncomingOutput, NewIntermediateOutput, OutgoingInput> = LocalAgentEdgeBuilder(from, to) { output ->
        forward(output)?.value?.let { if (kClass.isInstance(it)) Passed(kClass.java.cast(it)) else null }
    }
}
