/*
 * Declares the chat JSON-RPC requests, which are exposed as chat/sendMessage, chat/rename and so
 * on because lsp4j joins the segment and each name. Every request is answered through a
 * CompletableFuture.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import java.util.concurrent.CompletableFuture

/**
 * These constants define the wire method names in one place, and the annotations below refer to
 * them.
 */
const val CHAT_PREFIX = "chat"
const val CHAT_SEND_MESSAGE = "sendMessage"
const val CHAT_SET_SYSTEM_PROMPT = "setSystemPrompt"
const val CHAT_GET_HISTORY = "getHistory"
const val CHAT_DELETE = "delete"
const val CHAT_GET_ALL_IDS_AND_NAMES = "getAllIdsAndNames"
const val CHAT_RENAME = "rename"

@JsonSegment(CHAT_PREFIX)
interface ChatHandler {

  @JsonRequest(CHAT_SEND_MESSAGE)
  fun sendMessage(params: ChatSendMessageParams): CompletableFuture<StreamingResponseWithChatId>

  @JsonRequest(CHAT_SET_SYSTEM_PROMPT)
  fun setSystemPrompt(params: ChatSetSystemPromptParams): CompletableFuture<ChatSetSystemPromptResult>

  @JsonRequest(CHAT_GET_HISTORY)
  fun getChatHistory(params: ChatHistoryParams): CompletableFuture<ChatHistoryResult>

  @JsonRequest(CHAT_DELETE)
  fun deleteChat(params: ChatDeleteParams): CompletableFuture<ChatDeleteResult>

  /**
   * Takes no parameters, so this request carries no arguments.
   */
  @JsonRequest(CHAT_GET_ALL_IDS_AND_NAMES)
  fun getAllChatIdsAndNames(): CompletableFuture<ChatIdsAndNamesResult>

  @JsonRequest(CHAT_RENAME)
  fun renameChat(params: ChatRenameParams): CompletableFuture<ChatRenameResult>
}
