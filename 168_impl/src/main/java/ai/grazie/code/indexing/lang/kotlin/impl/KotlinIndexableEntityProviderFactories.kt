/*
 * Builds Kotlin entity providers. createKotlinSymbolCollector assembles a symbol collector whose
 * syntax nodes come from a CachedSyntaxNodeProvider that parses Kotlin with the Kotlin PSI parser.
 * The chunks factory pairs the declaration extractor, using KotlinElementTypeAdapter, with that
 * collector only when symbols are requested. The symbol names factory always builds one.
 */
package ai.grazie.code.indexing.lang.kotlin.impl

import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableSymbolNamesProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.kotlin.KotlinCodeDeclarationExtractor
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.IndexableSymbolName
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import java.nio.file.Path

/**
 * The star-projected document provider is cast so that DocumentProviderImpl accepts it.
 */
@Suppress("UNCHECKED_CAST")
internal fun createKotlinSymbolCollector(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
): KotlinEmbSymbolCollectorImpl {
    val documentProviderImpl = DocumentProviderImpl(documentProvider as EmbDocumentProvider<Path, Any>)
    val languageProviderImpl = LanguageProviderImpl(languageProvider)
    // Only Kotlin has a parser here; the lambda builds a new parser wrapper each time it is
    // called.
    val syntaxNodeProvider = CachedSyntaxNodeProvider(languageProviderImpl, documentProviderImpl, mapOf(Language.kotlin to { KotlinPsiParser().asParser() }))
    return KotlinEmbSymbolCollectorImpl(KotlinSymbolCollector(languageProviderImpl, documentProviderImpl, syntaxNodeProvider))
}

/** Kotlin declaration chunks, with the symbols of each chunk when [collectSymbols] is set. */
class KotlinIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    /**
     * Each call builds new providers. parserFactory also makes a new EmbParserAdapter each time it
     * is called.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean,
    ): IndexableEntityProvider<IndexableChunk, Path> = DefaultIndexableChunksProvider(
        documentProvider,
        CodeDeclarationExtractorParserWrapper(
            KotlinCodeDeclarationExtractor(languageProvider, KotlinElementTypeAdapter),
            parserFactory = { EmbParserAdapter(KotlinPsiParser().asParser()) },
        ),
        symbolCollector = if (collectSymbols) createKotlinSymbolCollector(languageProvider, documentProvider) else null,
    )
}

/** Kotlin class, function and property names from the Kotlin symbol collector. */
class KotlinIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    /**
     * collectSymbols is ignored: names always come from a new Kotlin symbol collector.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean,
    ): IndexableEntityProvider<IndexableSymbolName, Path> =
        DefaultIndexableSymbolNamesProvider(createKotlinSymbolCollector(languageProvider, documentProvider))
}
