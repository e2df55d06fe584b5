/*
 * Assembles the Rust chunk-indexing pipeline. A DefaultIndexableChunksProvider reads documents
 * through documentProvider and gets declarations from a CodeDeclarationExtractorParserWrapper.
 * That wrapper pairs a RustCodeDeclarationExtractor, configured with RustElementTypeAdapter, with
 * a parser factory. Symbol collection is attached only on request.
 */
package ai.grazie.code.indexing.lang.rust.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.rust.RustCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import org.rust.lang.RustPsiParser
import java.nio.file.Path

class RustIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableChunk, Path> {
        // The parser is supplied as a lambda, so each invocation builds a fresh RustPsiParser
        // wrapped in EmbParserAdapter rather than sharing one built here. When collectSymbols is
        // false, the provider gets a null symbolCollector.
        return DefaultIndexableChunksProvider(
            documentProvider,
            CodeDeclarationExtractorParserWrapper(
                RustCodeDeclarationExtractor(
                    languageProvider,
                    RustElementTypeAdapter
                ),
                { EmbParserAdapter(RustPsiParser().asParser()) }),
            symbolCollector = if (collectSymbols) createRustSymbolCollector(languageProvider, documentProvider) else null,
        )
    }

}
