package ai.grazie.code.lsp.server.features

/**
 * Request parameters for chat interactions.
 *
 * @property message User prompt
 * @property chatId Conversation identifier for continuity across chat messages
 * @property contextAttachments External context attached to the user's prompt
 */
data class ChatSendMessageParams(
    val message: String,
    val chatId: String?,
    val contextAttachments: List<ChatFileContextAttachment> = emptyList(),
    val modelId: String? = null
)
