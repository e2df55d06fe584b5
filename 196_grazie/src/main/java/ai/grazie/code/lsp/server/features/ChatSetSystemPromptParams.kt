package ai.grazie.code.lsp.server.features

/**
 * The JSON key is "prompt", so renaming the property breaks clients. A null chatId starts a new chat.
 */
data class ChatSetSystemPromptParams(val prompt: String, val chatId: String? = null)
