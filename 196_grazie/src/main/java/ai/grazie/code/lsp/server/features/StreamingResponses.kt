package ai.grazie.code.lsp.server.features

/**
 * The answer to a streaming request: the id that tags its chunks and keys its cancellation.
 */
data class BaseStreamingResponse(val uuid: String)

/**
 * The answer to a chat message: the stream id and the chat that the message went to.
 */
data class StreamingResponseWithChatId(val uuid: String, val chatId: String)
