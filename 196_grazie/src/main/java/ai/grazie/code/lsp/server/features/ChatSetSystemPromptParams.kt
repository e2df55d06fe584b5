package ai.grazie.code.lsp.server.features

/**
 * The JSON key is "prompt", so renaming the property breaks clients.
 */
data class ChatSetSystemPromptParams(val prompt: String)
