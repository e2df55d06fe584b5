/*
 * Groups the Python handlers behind LanguageService; each getter builds a new handler on every
 * access, and only the completion handler gets the clients.
 */
package ai.grazie.code.lsp.server.languages.python

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.services.LanguageService

open class PythonLanguageService(private val clients: Clients) : LanguageService {
    override val documentSymbolHandler: PythonDocumentSymbolHandler
        get() = PythonDocumentSymbolHandler()

    override val completionHandler: PythonCompletionHandler
        get() = PythonCompletionHandler(clients)

    override val documentationSupportHandler: PythonDocumentationSupportHandler
        get() = PythonDocumentationSupportHandler()
}
