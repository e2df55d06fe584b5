/*
 * Runs one chat turn against the gateway and repeats it while the model answers with a function
 * call. Each round rebuilds the task from messageHistory and streams the reply. Text pieces go to
 * the client at once and are also appended to resultMessage. Function-call fragments are joined
 * into one call. That call is answered, and the call and its response are added to messageHistory
 * before the next round. A round with no function call sends a closing chunk and records the
 * accumulated text as the assistant message. The caller's refs, lists and builder are all mutated
 * in place.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.MessageChunkParams
import ai.grazie.code.lsp.server.features.sendMessageChunk
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.library.v2.chat.CodeAIAssistantProduct
import ai.grazie.model.task.library.v2.chat.CodeAIAssistantTask
import ai.grazie.model.task.library.v2.chat.TasksChat
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filterIsInstance

private fun CodeEngineChatService.sendMessageLoop(
    encounteredText: Ref.BooleanRef,
    encounteredFunctionCall: Ref.BooleanRef,
    functions: List<String>,
    chatClient: SuspendableAPIGatewayClient,
    possibleFunction: MutableList<TaskStreamFunctionCall?>,
    uuidAsString: String,
    messageHistory: MutableList<TasksChatMessage>,
    resultMessage: StringBuilder,
): suspend () -> Boolean {
    return suspend {
        while (true) {
            // The flags are reset every round, so each one describes only the reply that is about
            // to stream.
            encounteredText.element = false
            encounteredFunctionCall.element = false
            // History is rebuilt each round so that function results added in the previous round
            // reach the model.
            val history = TasksChat.build { messages.addAll(messageHistory) }
            val task = CodeAIAssistantTask.default(
                CodeAIAssistantProduct("VSCode"),
                history,
                functions,
            )
            // Fresh builders per round keep a call's name and arguments from mixing with those of
            // an earlier round.
            val functionName = StringBuilder()
            val functionContent = StringBuilder()
            chatClient
                .tasksWithStreamData().execute(task)
                .collect { data ->
                    when (data) {
                        is TaskStreamFunctionCall -> {
                            encounteredFunctionCall.element = true
                            // A call can arrive in pieces, so its fragments are concatenated; for
                            // example, "get_" followed by "file" gives "get_file".
                            functionName.append(data.name)
                            functionContent.append(data.content)
                        }

                        is TaskStreamText -> {
                            encounteredText.element = true
                            // resultMessage is not cleared between rounds, so text from every
                            // round of this turn accumulates into the final message.
                            resultMessage.append(data.content)
                            client.sendMessageChunk(streamingMethod, MessageChunkParams(uuidAsString, data.content, false))
                        }
                    }
                }
            if (encounteredFunctionCall.element) {
                possibleFunction.add(TaskStreamFunctionCall(functionName.toString(), functionContent.toString()))
            }
            if (encounteredFunctionCall.element && encounteredText.element) {
                CodeEngineChatService.logger.warning { "Response contained both text and a function call" }
            }
            // Call the functions
            if (possibleFunction.isNotEmpty()) {
                val collectFunctionCalls: List<TasksChatFunctionCallMessage> =
                    this.collectFunctionCalls(possibleFunction.asFlow().filterIsInstance<TaskStreamFunctionCall>())
                // Each call is answered through respondToFunctionCall. The call and response are
                // stored as a pair, so the model sees every answer right after its request.
                for ((call, response) in collectFunctionCalls.associateWith { respondToFunctionCall(it, uuidAsString) }) {
                    messageHistory.add(TasksChatFunctionCallMessage(call.functionName, call.content))
                    messageHistory.add(TasksChatFunctionResponseMessage(response.functionName, response.result))
                }
                // Clearing the list stops handled calls from being replayed in the next round.
                possibleFunction.clear()
            }
            // A function call means the model is waiting for its result, so another round is
            // requested instead of ending the turn.
            if (encounteredFunctionCall.element) {
                continue
            }
            // The empty chunk flagged true tells the client that streaming for this uuid has
            // finished.
            val finalChunkParams = MessageChunkParams(uuidAsString, "", true)
            client.sendMessageChunk(streamingMethod, finalChunkParams)
            // The lambda's Boolean comes from adding the assistant message to the history.
            return@suspend messageHistory.add(TasksChatAssistantMessage(resultMessage.toString()))
        }
    }
}
