/*
 * Builds the chunk provider for Java files: a DefaultIndexableChunksProvider that reads through
 * the given document provider and extracts declarations with JavaCodeDeclarationExtractor, using
 * the Java types from JavaElementTypeAdapter.
 */
package ai.grazie.code.indexing.lang.java.impl

import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.java.JavaCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import java.nio.file.Path

class JavaIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    /**
     * Symbol collection is optional. When collectSymbols is false, the provider gets a null
     * collector; otherwise it gets a new Java symbol collector built from the same language and
     * document providers. The parser factory is a lambda, so it makes a new JavaParser wrapped in
     * EmbParserAdapter each time it is invoked.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableChunk, Path> = DefaultIndexableChunksProvider(
        documentProvider,
        CodeDeclarationExtractorParserWrapper(
            JavaCodeDeclarationExtractor(languageProvider, JavaElementTypeAdapter),
            parserFactory = { EmbParserAdapter(JavaParser()) }
        ),
        symbolCollector = if (collectSymbols) createJavaSymbolCollector(languageProvider, documentProvider) else null
    )
}
