/*
 * Builds the chunk provider for TypeScript. A TypeScript declaration extractor is wrapped so that
 * it parses through a TypeScript parser adapter. The wrapped extractor and the document provider
 * go into the default chunks provider. When collectSymbols is true, a TypeScript symbol collector
 * is added as well; otherwise that slot is null.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import java.nio.file.Path

public class TypeScriptIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableChunk, Path> {
        // This extractor rejects paths where isTypeScriptJsx is true.
        val declarationExtractor = TypeScriptCodeDeclarationExtractor(languageProvider)
        // The parser factory is a lambda, so each time the wrapper invokes it, a new
        // EmbParserAdapter is built around TypeScriptParser.forTypeScript().
        val wrappedDeclarationExtractor = CodeDeclarationExtractorParserWrapper(
            declarationExtractor = declarationExtractor,
            parserFactory = { EmbParserAdapter(TypeScriptParser.forTypeScript().asParser()) },
        )

        return DefaultIndexableChunksProvider(
            documentProvider = documentProvider,
            declarationExtractor = wrappedDeclarationExtractor,
            symbolCollector = if (collectSymbols) {
                createTypeScriptSymbolCollector(
                    languageProvider = languageProvider,
                    documentProvider = documentProvider
                )
            } else null,
        )
    }
}
