package ai.grazie.code.lsp.server.features

/**
 * Serialized as {"chatId": <string>}, and the property name is the wire key.
 */
data class ChatSetSystemPromptResult(val chatId: String)
