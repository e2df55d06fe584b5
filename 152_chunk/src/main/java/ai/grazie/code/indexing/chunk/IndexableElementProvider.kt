package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.IndexableChunk

/**
 * Provides a way to extract specific elements from a file for further indexing.
 */
interface IndexableElementProvider<Path : Any> {
    /**
     * A set of file extensions that should be excluded from indexing.
     * An implementation should override this property to provide a custom list of ignored extensions.
     */
    val ignoredExts: Set<String> get() = emptySet()

    /** Checks if this provider can extract elements from this file. */
    suspend fun isApplicable(file: Path): Boolean

    /**
     * Extract code symbols from file.
     */
    suspend fun extractSymbolNames(
        file: Path,
        basePath: Path,
        indexItemTypes: Set<IndexItemType>,
    ): List<IndexableEntity> = emptyList()

    /**
     * Extract chunks from file.
     */
    suspend fun extractCodeChunks(
        fileSplitterId: FileSplitterId,
        file: Path,
        basePath: Path,
    ): List<IndexableChunk>
}
