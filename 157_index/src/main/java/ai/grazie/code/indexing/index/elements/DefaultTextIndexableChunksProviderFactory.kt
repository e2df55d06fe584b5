/*
 * Adapts DefaultTextIndexableElementProvider to the provider factory interface. Every provider it
 * creates serves the CODE_BLOCKS scope and asks the text provider both whether a file applies and
 * for that file's chunks.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

/** Plain-text chunks of newline-separated lines, for files that no language chunker takes. */
class DefaultTextIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    /**
     * The created provider does not use collectSymbols, and each create call builds its own text
     * provider.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean,
    ): IndexableEntityProvider<IndexableChunk, Path> = object : IndexableEntityProvider<IndexableChunk, Path> {
        private val textProvider = DefaultTextIndexableElementProvider(languageProvider, documentProvider, fileSystemProvider)

        override val indexId: IndexScope = IndexScope.CODE_BLOCKS

        override suspend fun isApplicable(path: Path): Boolean = textProvider.isApplicable(path)

        // Chunks always use the CODE_STRUCTURE splitter id. This call takes the file before the
        // base path, the reverse of extractEntities.
        override suspend fun extractEntities(basePath: Path, filePath: Path): List<IndexableChunk> =
            textProvider.extractCodeChunks(FileSplitterId.CODE_STRUCTURE, filePath, basePath)
    }
}
