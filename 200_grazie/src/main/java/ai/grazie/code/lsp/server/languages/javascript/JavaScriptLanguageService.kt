/*
 * Exposes only a JavaScript completion handler, and the getter builds a new one on every read.
 */
package ai.grazie.code.lsp.server.languages.javascript

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.services.LanguageService

open class JavaScriptLanguageService(
    private val clients: Clients
) : LanguageService {
    override val completionHandler: JavaScriptCompletionHandler
        get() = JavaScriptCompletionHandler(clients)
}
