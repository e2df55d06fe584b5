/*
 * Turns the client's reply to a current-code request into a CurrentCodeRequestResult. On success
 * it stores "Found" and the content in the shared reference, which the caller reads for its
 * notification. On failure it returns a result whose content is an error text, so the caller
 * always gets a value instead of an exception.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.CurrentCodeRequestResult
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref

class CurrentCodeResultCallback(
    private val llmFunctionNotificationParams: Ref.ObjectRef<List<String?>?>
) : (CurrentCodeRequestResult?, Throwable?) -> CurrentCodeRequestResult {
    override fun invoke(
        result: CurrentCodeRequestResult?,
        e: Throwable?
    ): CurrentCodeRequestResult {
        // The branches are checked in order: success, then timeout, then a null result without an
        // error, then any other error. Only the success branch writes the shared reference.
        return when {
            e == null && result != null -> {
                llmFunctionNotificationParams.element = listOf("Found", result.content)
                result
            }
            e is TimeoutException -> {
                CodeEngineChatService.logger.error { "Timeout while getting current code from client" }
                CurrentCodeRequestResult("Error: Timeout while retrieving current code")
            }
            e == null -> {
                CodeEngineChatService.logger.error { "Current code retrieving result is null" }
                CurrentCodeRequestResult("Current code retrieving result is null")
            }
            else -> {
                CodeEngineChatService.logger.error { "Error getting current code from client" }
                // If the exception has no message, the text ends with "null".
                CurrentCodeRequestResult("Error retrieving current code: " + e.message)
            }
        }
    }
}
