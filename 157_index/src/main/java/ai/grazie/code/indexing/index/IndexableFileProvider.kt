package ai.grazie.code.indexing.index

import ai.grazie.code.indexing.types.IndexableFile
import ai.grazie.code.indexing.types.NamedFile

/**
 * Path is a generic non-null type shared by file and basePath.
 */
interface IndexableFileProvider<Path : Any> {
    /**
     * Extracts an indexable file from a given file and their basePath
     */
    fun extractIndexableFile(file: NamedFile<Path>, basePath: Path): IndexableFile<Path>
}
