/*
 * Bundles C#'s document symbol, completion and documentation handlers as a language service; each
 * getter builds a new handler on every access, and only completion receives the clients.
 */
package ai.grazie.code.lsp.server.languages.csharp

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.services.LanguageService

open class CsharpLanguageService(private val clients: Clients) : LanguageService {
    override val documentSymbolHandler: CSharpDocumentSymbolHandler
        get() = CSharpDocumentSymbolHandler()

    override val completionHandler: CsharpCompletionHandler
        get() = CsharpCompletionHandler(clients)

    override val documentationSupportHandler: CSharpDocumentationSupportHandler
        get() = CSharpDocumentationSupportHandler()
}
