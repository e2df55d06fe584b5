/*
 * Contract for per-language providers over a generic path type: decide whether a file applies,
 * list its symbols, and split it into chunks.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.IndexableChunk

interface IndexableElementProvider<Path> {

    suspend fun isApplicable(file: Path): Boolean

    /**
     * Defaults to no symbols, so a provider may implement chunking alone.
     */
    suspend fun extractSymbolNames(
        file: Path,
        basePath: Path,
        indexItemTypes: Set<IndexItemType>,
    ): List<IndexableEntity> = emptyList()

    suspend fun extractCodeChunks(
        fileSplitterId: FileSplitterId,
        file: Path,
        basePath: Path,
    ): List<IndexableChunk>
}
