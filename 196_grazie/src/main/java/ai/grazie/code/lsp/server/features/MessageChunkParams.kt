package ai.grazie.code.lsp.server.features

/**
 * Used to stream responses chunk by chunk.
 */
data class MessageChunkParams(
    val uuid: String,
    val chunk: String,
    val isLast: Boolean,
)
