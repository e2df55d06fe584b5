/*
 * Handles one incoming chat message inside a streaming error wrapper keyed by request id and chat
 * id, records the chat's mode, then hands off to the plain-chat or agent handler.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import ai.grazie.code.lsp.server.services.storage.LspChat
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

// Dispatches the message by chat mode, reporting failures through the streaming channel.
private suspend fun streamChatMessage(
    service: CodeEngineChatService,
    uuidAsString: String,
    chatId: UUID,
    params: ChatSendMessageParams,
    uuid: UUID,
    chatClient: ChatLlmApiClient,
    chat: LspChat,
    toAppend: MutableList<TasksChatMessage>,
    scope: CoroutineScope,
) {
    withStreamingErrorHandling(service.client, uuidAsString, service.streamingMethod, chatId.toString()) {
        val chatMode = service.getChatMode(params)
        // The mode is stored before dispatch, so the repository holds it even if the handler then
        // fails.
        service.chatsRepository.setChatMode(chatId, chatMode)

        when (chatMode) {
            // Chat and Edit share one handler, which also receives the chat client, the chat and
            // the toAppend list.
            ChatMode.Chat, ChatMode.Edit -> {
                handlePlainChatRequest(
                    service,
                    requestId = uuidAsString,
                    params = params,
                    chatId = chatId,
                    uuid = uuid,
                    chatClient = chatClient,
                    chat = chat,
                    toAppend = toAppend,
                )
            }

            // Agent mode gets the coroutine scope instead; the chat client and chat object are not
            // passed.
            ChatMode.Agent -> {
                handleAgentExecutionRequest(params, service, chatId, scope, uuidAsString, toAppend)
            }
        }
    }
}
