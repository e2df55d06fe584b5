/*
 * Turns the client's reply to a file request into a FileRequestResult. Every branch writes the
 * outcome to the shared reference: "Found" with the uri, or "Not found" with the file name.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.FileRequestResult
import kotlin.jvm.internal.Ref

class FileResultCallback(
    private val llmFunctionNotificationParams: Ref.ObjectRef<List<String?>?>,
    private val fileName: String
) : (FileRequestResult?, Throwable?) -> FileRequestResult {
    override fun invoke(
        result: FileRequestResult?,
        e: Throwable?
    ): FileRequestResult {
        return when {
            e == null && result != null -> {
                llmFunctionNotificationParams.element = listOf("Found", result.uri)
                result
            }
            else -> {
                // This branch covers both a thrown error and a null result without an error.
                CodeEngineChatService.logger.error { "Error retrieving file content: ${e?.message ?: "result is null"}" }
                llmFunctionNotificationParams.element = listOf("Not found", fileName)
                // The not-found text is returned with an empty second value, so callers get a
                // result instead of an exception.
                FileRequestResult("File $fileName not found.", "")
            }
        }
    }
}
