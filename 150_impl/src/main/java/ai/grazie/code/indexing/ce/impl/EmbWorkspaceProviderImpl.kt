/*
 * Answers whether paths under one root are excluded by delegating to a single traversal filter
 * built at construction; swapping the ignore-file reader returns a new instance instead of
 * changing this one.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbTraversalFilter
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import java.nio.file.Path

class EmbWorkspaceProviderImpl private constructor(
    private val root: Path,
    private val fileSystemProvider: FileSystemProvider.ReadOnly<Path>,
    readIgnoreFile: (suspend (Path) -> String?)? = null,
    isDirectory: suspend (Path) -> Boolean? = { null },
) : EmbWorkspaceProvider<Path> {

    // Built once with the root as its only base, so getTraversalFilter and isExcluded share the
    // same filter.
    private val traversalFilter: EmbTraversalFilterImpl = EmbTraversalFilterImpl(
        setOf(root),
        fileSystemProvider,
        readIgnoreFile,
        isDirectory,
    )

    override suspend fun getTraversalFilter(): EmbTraversalFilter<Path> = traversalFilter

    override suspend fun isExcluded(path: Path): Boolean = traversalFilter.hide(path)

    override fun withIgnoreFileReader(
        readIgnoreFile: suspend (Path) -> String?,
        isDirectory: suspend (Path) -> Boolean?
    ): EmbWorkspaceProvider<Path> {
        // Keeps the root and file system; only the two callbacks change.
        return EmbWorkspaceProviderImpl(root, fileSystemProvider, readIgnoreFile, isDirectory)
    }

    companion object {
        /**
         * Has no ignore-file reader, and isDirectory answers null for every path.
         */
        fun create(path: Path): EmbWorkspaceProvider<Path> =
            EmbWorkspaceProviderImpl(path, JVMFileSystemProvider.ReadOnly)
    }
}
