/*
 * Supplies the Java handlers to the server. Each getter creates a new handler on every access, and
 * only the completion handler receives the stored clients.
 */
package ai.grazie.code.lsp.server.languages.java

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.services.LanguageService

open class JavaLanguageService(private val clients: Clients) : LanguageService {
    override val documentSymbolHandler: JavaDocumentSymbolHandler
        get() = JavaDocumentSymbolHandler()

    override val completionHandler: JavaCompletionHandler
        get() = JavaCompletionHandler(clients)

    override val documentationSupportHandler: JavaDocumentationSupportHandler
        get() = JavaDocumentationSupportHandler()
}
