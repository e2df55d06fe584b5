/*
 * Runs one streamed chat reply for a sent message by building a SendMessageStreamHandler and
 * calling it inside withStreamingErrorHandling. The service's client and streaming method, the
 * request id and the chat id are passed to that wrapper. The Ref flags, the StringBuilder and the
 * context are passed as objects rather than copies, so changes made to them by the handler stay
 * visible to whoever built this block.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import java.util.UUID
import kotlin.jvm.internal.Ref

private class SendMessageStreamBlock(
    private val service: CodeEngineChatService,
    private val uuidAsString: String,
    private val chatId: UUID,
    private val params: ChatSendMessageParams,
    private val messageHistory: List<TasksChatMessage>,
    private val encounteredText: Ref.BooleanRef,
    private val encounteredFunctionCall: Ref.BooleanRef,
    private val chatClient: ChatLlmApiClient,
    private val possibleFunction: List<TaskStreamFunctionCall>,
    private val resultMessage: StringBuilder,
    private val context: LLMFunctionContext
) {
    suspend operator fun invoke() {
        withStreamingErrorHandling(
            clientRequester = service.client,
            id = uuidAsString,
            streamRequestType = service.streamingMethod,
            className = chatId.toString()
        ) {
            // The handler is both constructed and invoked inside the lambda passed to
            // withStreamingErrorHandling.
            SendMessageStreamHandler(
                service = service,
                params = params,
                id = uuidAsString,
                messageHistory = messageHistory,
                encounteredText = encounteredText,
                encounteredFunctionCall = encounteredFunctionCall,
                client = chatClient,
                possibleFunction = possibleFunction,
                resultMessage = resultMessage,
                context = context
            )()
        }
    }
}
