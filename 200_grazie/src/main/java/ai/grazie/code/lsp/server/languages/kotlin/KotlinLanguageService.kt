/*
 * Supplies Kotlin completion and documentation handlers, building a new one on each call.
 */
package ai.grazie.code.lsp.server.languages.kotlin

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.services.LanguageService

open class KotlinLanguageService(
    private val clients: Clients
) : LanguageService {
    override fun getCompletionHandler(): KotlinCompletionHandler = KotlinCompletionHandler(clients)

    /**
     * Built without arguments, so unlike the completion handler it gets no clients.
     */
    override fun getDocumentationSupportHandler(): KotlinDocumentationSupportHandler = KotlinDocumentationSupportHandler()
}
