/*
 * Supplies the Kotlin handlers to the server. Each getter builds a fresh handler on every access,
 * and only the completion handler gets the stored clients.
 */
package ai.grazie.code.lsp.server.languages.kotlin

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.services.LanguageService

open class KotlinLanguageService(private val clients: Clients) : LanguageService {
    override val documentSymbolHandler: KotlinDocumentSymbolHandler
        get() = KotlinDocumentSymbolHandler()

    override val completionHandler: KotlinCompletionHandler
        get() = KotlinCompletionHandler(clients)

    override val documentationSupportHandler: KotlinDocumentationSupportHandler
        get() = KotlinDocumentationSupportHandler()
}
