package ai.grazie.code.indexing.index

import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.types.IndexableFile
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.utils.FileUtils
import java.nio.file.Path
import kotlin.io.path.relativeTo

/** A file as a file-name entity, positioned at its path relative to the project. */
object IndexableFileProviderImpl : IndexableFileProvider<Path> {
    override fun extractIndexableFile(file: NamedFile<Path>, basePath: Path): IndexableFile<Path> =
        IndexableFile(file, SourcePosition(FileUtils.toNormalizedPath(file.path.relativeTo(basePath).toString()), 0u, 0u))
}
