package ai.grazie.code.files.vfs.filtered

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.FileSystemProvider.Select
import ai.grazie.code.files.model.contains
import ai.grazie.code.files.model.filter.TraversalFilter

/**
 * Creates a FilteredFileSystem that restricts the available paths to either [root] or its parents and descendants.
 */
public fun <Path> FileSystemProvider.ReadWrite<Path>.filterByRoot(root: Path): FileSystemProvider.ReadWrite<Path> =
    FilteredFileSystem.ReadWriteImpl(this, object : TraversalFilter<Path> {
        // The second check keeps the ancestors of root visible, so a traversal that starts above
        // root is not stopped before it reaches root.
        override suspend fun show(path: Path, select: Select<Path>): Boolean =
            root.contains(path, select) || path.contains(root, select)
    })

/**
 * Creates a FilteredFileSystem that restricts the available paths to either [root] or its parents and descendants.
 */
public fun <Path> FileSystemProvider.ReadOnly<Path>.filterByRoot(root: Path): FileSystemProvider.ReadOnly<Path> =
    FilteredFileSystem.ReadOnlyImpl(this, object : TraversalFilter<Path> {
        // Same rule as the read-write overload; the two filters must stay in step.
        override suspend fun show(path: Path, select: Select<Path>): Boolean =
            root.contains(path, select) || path.contains(root, select)
    })
