/*
 * Resolves a file named in a chat function call's JSON arguments into its text. Local document
 * lookup is tried first. If that fails, the client is asked for the file, with a five-second
 * limit. Progress and outcome notifications tagged with the call's uuid are sent to the client
 * along the way.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.FileRequestParams
import ai.grazie.code.lsp.server.features.FileRequestResult
import ai.grazie.code.lsp.server.features.LLMFunctionResultNotificationParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.textByPath
import com.google.gson.Gson
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

private fun CodeEngineChatService.resolveFileContents(
    jsonFileName: String,
    uuid: String,
): suspend CoroutineScope.() -> String {
    // The work is wrapped in a labelled suspend lambda, so nothing runs until the caller invokes
    // it in a scope.
    return contents@{
        // Gson fills this holder from arguments such as {"filename":"Foo.kt"}, giving "Foo.kt".
        data class Entity(val filename: String)

        val fileName = Gson().fromJson(jsonFileName, Entity::class.java).filename

        sendLLMFunctionResultNotification(
            client,
            LLMFunctionResultNotificationParams(GET_FILE_LLM_FUNCTION_NAME, uuid, listOf(SEARCH_STARTED_MESSAGE, fileName)),
        )

        LSPDocumentProvider.resolvePartialFileName(fileName)?.let { foundFileName ->
            sendLLMFunctionResultNotification(
                client,
                LLMFunctionResultNotificationParams(
                    GET_FILE_LLM_FUNCTION_NAME,
                    uuid,
                    listOf(FOUND_MESSAGE, foundFileName.toString()),
                ),
            )
            // A local match returns here, so the client is never asked for the file.
            return@contents LSPDocumentProvider.textByPath(Path.of(foundFileName))
        }

        CodeEngineChatService.logger.info { "Could not resolve $fileName locally, requesting it from the client" }
        // Written inside the handler below and read only after get() has returned.
        var llmFunctionNotificationParams: List<String> = emptyList()

        // Ask the client for the file, waiting at most five seconds
        val getFileResult = server.clientService
            .getFile(FileRequestParams(uuid, fileName))
            .orTimeout(5, TimeUnit.SECONDS)
            .handle { getFileResult, t ->
                when {
                    // This is true when the result is null, its content is null, or the content is
                    // empty; a timeout or a failed request passes a null result, so it lands here
                    // too.
                    getFileResult?.content?.isEmpty() != false -> {
                        llmFunctionNotificationParams = listOf(SEARCH_STARTED_MESSAGE, fileName, NOT_FOUND_MESSAGE)
                        FileRequestResult(fileName)
                    }

                    else -> {
                        llmFunctionNotificationParams = listOf(SEARCH_STARTED_MESSAGE, fileName, FOUND_MESSAGE)
                        getFileResult
                    }
                }
            }
            .get()
        sendLLMFunctionResultNotification(
            client,
            LLMFunctionResultNotificationParams(GET_FILE_LLM_FUNCTION_NAME, uuid, llmFunctionNotificationParams),
        )

        // In the not-found case this returns the content of the placeholder result built above.
        return@contents getFileResult.content
    }
}
