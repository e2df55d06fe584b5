package ai.grazie.code.lsp.server.features

/**
 * Serialized as {"result": <boolean>}, and the property name is the wire key.
 */
data class ChatSetSystemPromptResult(val result: Boolean)
