/*
 * Supplies Java completion and documentation handlers, building a new one on each call.
 */
package ai.grazie.code.lsp.server.languages.java

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.services.LanguageService

open class JavaLanguageService(
    private val clients: Clients
) : LanguageService {
    override fun getCompletionHandler(): JavaCompletionHandler = JavaCompletionHandler(clients)

    /**
     * Built without arguments, so unlike the completion handler it gets no clients.
     */
    override fun getDocumentationSupportHandler(): JavaDocumentationSupportHandler = JavaDocumentationSupportHandler()
}
