package ai.grazie.code.research.agents.server.lsp

import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The client side of a language server connection: it keeps the error messages that the server shows or logs
 * and answers no message request.
 */
class CustomLanguageClient : LanguageClient {
    /** The error messages received so far, oldest first. */
    val errorMessages: MutableList<String> = CopyOnWriteArrayList()

    override fun telemetryEvent(`object`: Any?) {}

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams?) {}

    override fun showMessage(messageParams: MessageParams) = keepError(messageParams)

    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> {
        keepError(requestParams)
        return CompletableFuture.completedFuture(null)
    }

    override fun logMessage(message: MessageParams) = keepError(message)

    private fun keepError(message: MessageParams) {
        if (message.type == MessageType.Error) errorMessages += message.message
    }
}
