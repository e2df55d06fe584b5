/*
 * Request payload for chat/sendMessage, holding the message text and an optional chat id.
 */
package ai.grazie.code.lsp.server.features

data class ChatSendMessageParams(
  val message: String,
  val chatId: String?
)
