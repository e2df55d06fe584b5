/*
 * Offers only completion for the given language set, and every read of completionHandler
 * constructs a new BaseCompletionHandler instead of reusing one.
 */
package ai.grazie.code.lsp.server.languages.common

import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseCompletionHandler
import ai.grazie.code.lsp.server.services.LanguageService

open class UnifiedCompletionOnlyService(
    private val clients: Clients,
    private val languageSet: LanguageSet
) : LanguageService {
    override val completionHandler: BaseCompletionHandler
        get() = BaseCompletionHandler(clients, languageSet)
}
