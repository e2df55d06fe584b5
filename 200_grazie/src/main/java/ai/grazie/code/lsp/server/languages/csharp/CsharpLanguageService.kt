/*
 * Supplies C# completion and documentation handlers, building a new one on each call.
 */
package ai.grazie.code.lsp.server.languages.csharp

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.services.LanguageService

open class CsharpLanguageService(
    private val clients: Clients
) : LanguageService {
    override fun getCompletionHandler(): CsharpCompletionHandler = CsharpCompletionHandler(clients)

    /**
     * Built without arguments, so unlike the completion handler it gets no clients.
     */
    override fun getDocumentationSupportHandler(): CSharpDocumentationSupportHandler = CSharpDocumentationSupportHandler()
}
