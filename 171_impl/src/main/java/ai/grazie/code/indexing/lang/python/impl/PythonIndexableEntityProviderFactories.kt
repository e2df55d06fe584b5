/*
 * Assembles a PythonEmbSymbolCollectorImpl from the generic language and document providers; both
 * the chunks factory and the symbol-names factory call it.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

import java.nio.file.Path

internal fun createPythonSymbolCollector(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
): PythonEmbSymbolCollectorImpl {
    val doc = DocumentProviderImpl(documentProvider)
    val lang = LanguageProviderImpl(languageProvider)
    // The same doc and lang wrappers feed both this node provider and the collector. The parser
    // map registers only Language.python, and each call to this function builds a separate
    // CachedSyntaxNodeProvider.
    val cachedSyntaxNodeProvider = CachedSyntaxNodeProvider(lang, doc, mapOf(Language.python to { PythonParser() }))
    return PythonEmbSymbolCollectorImpl(
        PythonSymbolCollector(
            languageProvider = lang,
            documentProvider = doc,
            syntaxNodeProvider = cachedSyntaxNodeProvider,
        )
    )
}
