/*
 * Builds the Kotlin symbol collector for embedding indexing. The incoming language and document
 * providers are wrapped once, and both the cached syntax node provider and the resulting collector
 * share those wrappers.
 */
package ai.grazie.code.indexing.lang.kotlin.impl

import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.lang.kotlin.KotlinIndexableElementProviderFactory
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import java.nio.file.Path

class KotlinIndexableElementProviderFactoryImpl : KotlinIndexableElementProviderFactory() {
    override fun buildEmbCommonSymbolCollector(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>
    ): EmbCommonSymbolCollector<Path> {
        // These locals shadow the parameters, so every later reference uses the wrapped providers.
        val documentProvider = DocumentProviderImpl(documentProvider)
        val languageProvider = LanguageProviderImpl(languageProvider)
        // Only Language.kotlin has a parser entry here, and its lambda yields a new
        // KotlinPsiParser each time it is invoked.
        val syntaxNodeProvider = CachedSyntaxNodeProvider(languageProvider, documentProvider, mapOf(
            Language.kotlin to { KotlinPsiParser() }
        ))
        return KotlinEmbSymbolCollectorImpl(KotlinSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider))
    }
}
