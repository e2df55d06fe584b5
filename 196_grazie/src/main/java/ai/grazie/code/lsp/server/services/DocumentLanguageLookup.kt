/*
 * Resolves the document URI to a path and asks the JVM language provider which language that path
 * holds.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.features.CodeDocumentParams

/**
 * Detects the language of the document referenced by [params].
 */
internal class DocumentLanguageLookup(
    private val params: CodeDocumentParams
) {
    /**
     * A null result from the provider becomes Language.unknown, so callers always get a Language.
     */
    suspend operator fun invoke() : Language =
        JVMLanguageProvider.language(CodeEngineTextDocumentService.resolveAsURItoPath(params.uri)) ?: Language.unknown
}
