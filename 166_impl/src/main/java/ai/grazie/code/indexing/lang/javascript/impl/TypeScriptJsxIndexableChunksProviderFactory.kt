/*
 * Assembles chunk indexing for TSX files. create pairs the TSX-only declaration extractor with a
 * parser factory that yields a TSX TypeScript parser, then hands both to the default chunk
 * provider along with the document provider. Symbol collection is optional and follows
 * collectSymbols.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import java.nio.file.Path

class TypeScriptJsxIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableChunk, Path> {
        // parserFactory is a lambda, so each invocation builds a new TypeScriptParser and adapter
        // instead of sharing one instance.
        val declarationExtractor = CodeDeclarationExtractorParserWrapper(
            declarationExtractor = TypeScriptJsxCodeDeclarationExtractor(languageProvider),
            parserFactory = { EmbParserAdapter(TypeScriptParser.forTypeScriptJsx().asParser()) }
        )
        // When collectSymbols is false, the provider gets a null collector. fileSystemProvider is
        // never used.
        return DefaultIndexableChunksProvider(
            documentProvider = documentProvider,
            declarationExtractor = declarationExtractor,
            symbolCollector = if (collectSymbols) createTypeScriptSymbolCollector(languageProvider, documentProvider) else null,
        )
    }
}
