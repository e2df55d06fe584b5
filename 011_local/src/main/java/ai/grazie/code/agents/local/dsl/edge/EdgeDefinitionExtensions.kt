package ai.grazie.code.agents.local.dsl.edge

import ai.grazie.code.agents.local.agent.LocalAgentState
import ai.grazie.code.agents.local.graph.LocalAgentNode

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

import kotlin.reflect.KClass

/**
 * Creates partially built edge from [LocalAgentNode] to [to]
 */
infix fun <IncomingOutput : Any, OutgoingInput : Any> LocalAgentNode<*, IncomingOutput>.forwardTo(
    to: LocalAgentNode<OutgoingInput, *>
) = LocalAgentEdgeBuilder(from = this, to = to)

/**
 * Sets transform function for the edge
 */
infix fun <IncomingOutput : Any, OutgoingInput : Any, TransformedIncomingOutput : Any> LocalAgentEdgeBuilder<
        IncomingOutput,
        OutgoingInput,
        TransformedIncomingOutput>.transformed(
    newTransform: LocalAgentState.(TransformedIncomingOutput) -> OutgoingInput
): LocalAgentEdgeBuilder<IncomingOutput, OutgoingInput, OutgoingInput> = LocalAgentEdgeBuilder(
    from = from,
    to = to,
    transform = { incomingOutput -> newTransform(transform(incomingOutput)) },
    condition = condition
)

/**
 * Defines custom condition for the edge
 */
infix fun <IncomingOutput : Any, OutgoingInput : Any, TransformedIncomingOutput : Any>
        /**
         * The new condition replaces any earlier one rather than combining with it. For example,
         * calling it after onIsInstance drops the instance check, while the cast in the transform
         * remains. The condition receives the untransformed output of from, and the transform
         * carries over unchanged.
         */
        LocalAgentEdgeBuilder<IncomingOutput, OutgoingInput, TransformedIncomingOutput>.onCondition(
    condition: LocalAgentState.(IncomingOutput) -> Boolean
): LocalAgentEdgeBuilder<IncomingOutput, OutgoingInput, TransformedIncomingOutput> = LocalAgentEdgeBuilder(
    from = from,
    to = to,
   transform = transform,
    condition = condition)

/**
 * Defines edge to pass node output only if it is an instance of [NewInputSubtype]
 */
infix fun <IncomingOutput : Any, OutgoingInput : Any, NewInputSubtype : IncomingOutput> LocalAgentEdgeBuilder<
        IncomingOutput,
        OutgoingInput,
        IncomingOutput>.onIsInstance(kClass: KClass<NewInputSubtype>): LocalAgentEdgeBuilder<
        IncomingOutput,
        OutgoingInput,
        NewInputSubtype> = LocalAgentEdgeBuilder(
    from = from,
    to = to,
    transform = { incomingOutput -> incomingOutput as NewInputSubtype },
    condition = { output -> kClass.isInstance(output) }
)

/**
 * Sets edge which pass output as a string which previously was serialized with [serializer]
 */
infix fun <IncomingOutput : Any, CurrentOutputType : Any> LocalAgentEdgeBuilder<IncomingOutput, String, CurrentOutputType>
        .passSerializedOutput(serializer: KSerializer<IncomingOutput>) = LocalAgentEdgeBuilder(
    from = from,
    to = to,
    transform = { incomingOutput -> Json.encodeToString(serializer, incomingOutput) },
    condition = condition
)
