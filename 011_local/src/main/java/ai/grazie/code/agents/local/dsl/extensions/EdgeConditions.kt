package ai.grazie.code.agents.local.dsl.extensions

import ai.grazie.code.agents.local.dsl.builders.LocalAgentEdgeBuilder
import ai.jetbrains.code.prompt.message.Message

/** Takes a text answer of the LLM for which [block] holds, and passes its text on. */
public infix fun <IncomingOutput, IntermediateOutput, OutgoingInput>
    LocalAgentEdgeBuilder<IncomingOutput, IntermediateOutput, OutgoingInput>.onAssistantMessage(
    block: suspend (Message.Assistant) -> Boolean
): LocalAgentEdgeBuilder<IncomingOutput, String, OutgoingInput> =
    onIsInstance(Message.Assistant::class).onCondition { block(it) }.transformed { it.content }

/** Takes a tool call for which [block] holds. */
public infix fun <IncomingOutput, IntermediateOutput, OutgoingInput>
    LocalAgentEdgeBuilder<IncomingOutput, IntermediateOutput, OutgoingInput>.onToolCall(
    block: suspend (Message.Tool.Call) -> Boolean
): LocalAgentEdgeBuilder<IncomingOutput, Message.Tool.Call, OutgoingInput> =
    onIsInstance(Message.Tool.Call::class).onCondition { block(it) }

/** Takes the tool calls among the LLM's answers, when there are any and [block] holds for them. */
public infix fun <IncomingOutput, OutgoingInput>
    LocalAgentEdgeBuilder<IncomingOutput, List<Message.Response>, OutgoingInput>.onMultipleToolCalls(
    block: suspend (List<Message.Tool.Call>) -> Boolean
): LocalAgentEdgeBuilder<IncomingOutput, List<Message.Tool.Call>, OutgoingInput> =
    transformed { responses -> responses.filterIsInstance<Message.Tool.Call>() }.onCondition { it.isNotEmpty() && block(it) }
