package ai.grazie.code.agents.local.dsl.builders

import ai.grazie.code.agents.local.graph.LocalAgentEdge.Passed
import ai.grazie.code.agents.local.graph.LocalAgentNode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Creates partially built edge from [LocalAgentNode] to [to]
 */
public infix fun <IncomingOutput, OutgoingInput> LocalAgentNode<*, IncomingOutput>.forwardTo(
    to: LocalAgentNode<OutgoingInput, *>
): LocalAgentEdgeBuilder<IncomingOutput, IncomingOutput, OutgoingInput> = LocalAgentEdgeBuilder(from = this, to = to) { Passed(it) }

/**
 * Sets edge which passes the output on as a string, serialized with [serializer]
 */
public infix fun <IncomingOutput, IntermediateOutput> LocalAgentEdgeBuilder<IncomingOutput, IntermediateOutput, String>
    .passSerializedOutput(serializer: KSerializer<IntermediateOutput>): LocalAgentEdgeBuilder<IncomingOutput, String, String> =
    transformed { Json.encodeToString(serializer, it) }
