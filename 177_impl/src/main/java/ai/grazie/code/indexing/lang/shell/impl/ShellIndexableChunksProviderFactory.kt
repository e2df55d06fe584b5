/*
 * Builds the indexing provider for shell files by plugging a shell declaration extractor and an
 * optional symbol collector into the generic DefaultIndexableChunksProvider.
 */
package ai.grazie.code.indexing.lang.shell.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

class ShellIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean
    ): IndexableEntityProvider<IndexableChunk, Path> {
        // The same languageProvider feeds both the extractor and the collector; when
        // collectSymbols is false the collector is null, so the default provider runs without
        // symbol collection.
        return DefaultIndexableChunksProvider(
            documentProvider = documentProvider,
            declarationExtractor = shellDeclarationExtractor(languageProvider),
            symbolCollector = if (collectSymbols) ShellSymbolCollector(languageProvider, documentProvider) else null,
        )
    }
}
