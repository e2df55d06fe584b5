/*
 * Builds the Kotlin pieces of code indexing. The language and document providers are wrapped, and
 * the wrappers feed a cached syntax-node provider that has a Kotlin parser. That provider and the
 * wrappers back a Kotlin symbol collector. The create method joins this collector, the raw
 * document provider and a Kotlin declaration extractor into one BaseIndexableElementProvider.
 */
package ai.grazie.code.indexing.lang.kotlin.impl

import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import ai.grazie.code.indexing.lang.kotlin.KotlinCodeDeclarationExtractor
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import java.nio.file.Path

internal class KotlinIndexableElementProviderFactory : IndexableElementProviderFactory {
    override fun buildEmbCommonSymbolCollector(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>
    ): EmbCommonSymbolCollector<Path> {
        val documentProviderImpl = DocumentProviderImpl(documentProvider)
        val languageProviderImpl = LanguageProviderImpl(languageProvider)
        // The same wrapper instances go to both this provider and the symbol collector below, so
        // both read documents and languages through one source; only Language.kotlin is mapped to
        // a parser factory.
        val syntaxNodeProvider = CachedSyntaxNodeProvider(
            languageProviderImpl,
            documentProviderImpl,
            mapOf(Language.kotlin to { KotlinParser() })
        )

        return KotlinEmbSymbolCollectorImpl(
            KotlinSymbolCollector(languageProviderImpl, documentProviderImpl, syntaxNodeProvider)
        )
    }

    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableElementProvider<Path> {
        // Each create call builds a new symbol collector, so its syntax-node cache is not shared
        // with other providers.
        return BaseIndexableElementProvider(
            buildEmbCommonSymbolCollector(languageProvider, documentProvider),
            documentProvider,
            KotlinCodeDeclarationExtractor(
                languageProvider,
                KotlinElementTypeAdapter,
                {
                    // Each time the extractor invokes this lambda, it gets a new KotlinParser
                    // wrapped in the adapter, separate from the parser behind the symbol
                    // collector.
                    EmbParserAdapter(
                        KotlinParser()
                    )
                }
            )
        )
    }

}
