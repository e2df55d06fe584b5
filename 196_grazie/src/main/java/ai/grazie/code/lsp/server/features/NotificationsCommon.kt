/*
 * Sends streamed model output to an LSP client as progress notifications and turns exceptions into
 * LSP errors. The Flow extensions forward each item as a MessageChunkParams tagged with a stream
 * id. When the flow completes they send an empty chunk flagged as last. The streaming error path
 * sends an error notification and then that same closing chunk, so the client can end the stream
 * either way. The future wrappers either fold a synchronously thrown exception into an Either
 * right value or return it as a failed future.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.task.data.TaskStreamData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

const val MESSAGE_CHUNK = "messageChunk"
const val LLM_FUNCTION_NOTIFICATION = "LLMFunctionNotification"

val STREAMING_RESPONSE_METHODS = setOf(
    "chat/sendMessage",
    "vcs/generateCommitMessage",
)

/**
 * Chunks and agent-state updates both travel as WorkDoneProgressNotification through
 * notifyProgress, with the caller's method name as the notification's method.
 */
fun LanguageClient.sendMessageChunk(method: String, params: MessageChunkParams) {
    notifyProgress(WorkDoneProgressNotification(method, params))
}

fun LanguageClient.sendAgentStateUpdate(method: String, params: AgentStateUpdateParams) {
    notifyProgress(WorkDoneProgressNotification(method, params))
}

private suspend inline fun <T> Flow<T>.streamToClientGeneric(
    uuidAsString: String,
    streamingMethod: String,
    client: LanguageClient,
    returnStringResult: Boolean,
    crossinline contentExtractor: (T) -> String
): String? {

    // Filled only when returnStringResult is true; otherwise it stays empty and the function
    // returns null.
    var resultMessage = StringBuilder()

    // Forward every chunk to the client, optionally accumulating the full text
    collect { streamData ->
        val content = contentExtractor(streamData)
        // The false flag marks an intermediate chunk; only the closing chunk below carries true.
        val chunkParams = MessageChunkParams(uuidAsString, content, false)
        client.sendMessageChunk(streamingMethod, chunkParams)
        if (returnStringResult) {
            resultMessage.append(content)
        }
    }

    // Reached only if collect finishes without throwing. On failure under
    // withStreamingErrorHandling, handleStreamingError sends this closing chunk instead.
    val finalChunkParams = MessageChunkParams(uuidAsString, "", true)
    client.sendMessageChunk(streamingMethod, finalChunkParams)

    // For chunks "Hel" and "lo" with returnStringResult true, the client gets "Hel", "lo", then an
    // empty closing chunk, and the caller gets "Hello".
    return if (returnStringResult) resultMessage.toString() else null
}

/**
 * The three functions differ only in the Flow type argument, which is erased on the JVM, so each
 * has its own name.
 */
@JvmName("llmStreamToClient")
suspend fun Flow<LLMStreamData>.llmStreamToClient(
    uuidAsString: String,
    streamingMethod: String,
    client: LanguageClient,
    returnStringResult: Boolean = false
): String? = streamToClientGeneric(
    uuidAsString, streamingMethod, client, returnStringResult
) { (it as? LLMStreamText)?.content.orEmpty() }

/**
 * Each item's content is forwarded as is. The LLM variant above sends an empty chunk for any item
 * that is not an LLMStreamText.
 */
@JvmName("taskStreamToClient")
suspend fun Flow<TaskStreamData>.taskStreamToClient(
    uuidAsString: String,
    streamingMethod: String,
    client: LanguageClient,
    returnStringResult: Boolean = false
): String? = streamToClientGeneric(
    uuidAsString, streamingMethod, client, returnStringResult
) { it.content }

@JvmName("stringStreamToClient")
suspend fun Flow<String>.stringStreamToClient(
    uuidAsString: String,
    streamingMethod: String,
    client: LanguageClient,
    returnStringResult: Boolean = false
): String? = streamToClientGeneric(
    uuidAsString, streamingMethod, client, returnStringResult
) { it }

const val ERROR_NOTIFICATION = "errorNotification"

fun LanguageClient.sendErrorNotification(error: ResponseError) {
    notifyProgress(WorkDoneProgressNotification(ERROR_NOTIFICATION, error))
}

suspend fun <T> LanguageClient.withStreamingErrorHandling(
    uuid: String,
    streamingMethod: String,
    block: suspend () -> T
): T? = try {
    block()
} catch (e: CancellationException) {
    // Rethrowing keeps coroutine cancellation propagating instead of reporting it to the client as
    // a stream error.
    throw e
} catch (e: Exception) {
    // Any other exception is reported to the client and the caller receives null in place of a
    // result.
    handleStreamingError(this, uuid, streamingMethod, e)
    null
}


fun <T> withCompletableFutureErrorHandling(
    block: () -> CompletableFuture<T>
): CompletableFuture<Either<T, ResponseError>> =
    try {
        // Only exceptions thrown while building the future become a Right value. A future that
        // later completes exceptionally stays failed through thenApply.
        block().thenApply { Either.forLeft(it) }
    } catch (e: Exception) {
        CompletableFuture.completedFuture(Either.forRight(handleCompletableFutureError(e)))
    }
fun <T> withFailedFutureErrorHandling(
    block: () -> CompletableFuture<T>
): CompletableFuture<T> =
    try {
        // An exception thrown by the block becomes a failed future rather than escaping to the
        // caller.
        block()
    } catch (e: Exception) {
        handleFailedFutureError(e)
    }

private fun handleStreamingError(client: LanguageClient, uuid: String, streamingMethod: String, e: Throwable) {
    val errorData = when (e) {
        is AiBackendHTTPException -> {
            LSPErrorData.Builder()
                .withStatusCode(e.statusCode)
                .withStackTrace(e.stackTraceToString())
                .withAdditionalData("traceId", e.traceId)
                .build()
        }
        else -> {
            LSPErrorData.Builder()
                .withStatusCode(ResponseErrorCode.InternalError.value)
                .withStackTrace(e.stackTraceToString())
                .withAdditionalData("streamId", uuid)
                .withAdditionalData("streamingMethod", streamingMethod)
                .build()
        }
    }
    // The error message is the exception's class name, and the code comes from the built error
    // data.
    val error = ResponseError(errorData.statusCode, e.javaClass.name, errorData)
    client.sendErrorNotification(error)
    client.sendMessageChunk(streamingMethod, MessageChunkParams(uuid, "", true))
}

private fun handleCompletableFutureError(e: Throwable): ResponseError {
    val errorData = when (e) {
        is IllegalArgumentException -> {
            LSPErrorData.Builder()
                .withStatusCode(ResponseErrorCode.InvalidParams.value)
                .withStackTrace(e.stackTraceToString())
                .build()
        }
        is AiBackendHTTPException -> {
            LSPErrorData.Builder()
                .withStatusCode(e.statusCode)
                .withStackTrace(e.stackTraceToString())
                .withAdditionalData("traceId", e.traceId)
                .build()
        }
        else -> {
            LSPErrorData.Builder()
                .withStatusCode(ResponseErrorCode.InternalError.value)
                .withStackTrace(e.stackTraceToString())
                .build()
        }
    }
    return ResponseError(errorData.statusCode, e.javaClass.name, errorData)
}

private fun <T> handleFailedFutureError(e: Throwable): CompletableFuture<T> {
    return CompletableFuture.failedFuture(e)
}
