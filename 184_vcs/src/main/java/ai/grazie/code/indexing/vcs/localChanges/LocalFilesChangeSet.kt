package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLocalRelativePath
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath

/** The files added, removed and modified in the working tree, by their local relative paths. */
data class LocalFilesChangeSet<Path>(
    val added: Set<EmbLocalRelativePath<Path>>,
    val removed: Set<EmbLocalRelativePath<Path>>,
    val modified: Set<EmbLocalRelativePath<Path>>,
)

/** The same relative path with the platform's separator. */
fun <Path : Any> EmbNormalizedRelativePath<Path>.toLocalPath(fileSystemProvider: EmbFileSystemProvider<Path>): EmbLocalRelativePath<Path> =
    fileSystemProvider.localRelativePath(path.replace(pathSeparator, java.io.File.separator))
