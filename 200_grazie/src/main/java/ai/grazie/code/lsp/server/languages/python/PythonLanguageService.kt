/*
 * Supplies Python completion and documentation handlers, building a new one on each call.
 */
package ai.grazie.code.lsp.server.languages.python

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.services.LanguageService

open class PythonLanguageService(
    private val clients: Clients
) : LanguageService {
    override fun getCompletionHandler(): PythonCompletionHandler = PythonCompletionHandler(clients)

    /**
     * Built without arguments, so unlike the completion handler it gets no clients.
     */
    override fun getDocumentationSupportHandler(): PythonDocumentationSupportHandler = PythonDocumentationSupportHandler()
}
