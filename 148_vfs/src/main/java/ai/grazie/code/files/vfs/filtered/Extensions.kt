/*
 * Restricts a read-write or read-only file system view to one root by wrapping the provider in a
 * filtered file system whose traversal filter keeps only paths related to that root.
 */
package ai.grazie.code.files.vfs.filtered

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.contains
import ai.grazie.code.files.model.filter.TraversalFilter

fun <Path> FileSystemProvider.ReadWrite<Path>.filterByRoot(root: Path): FileSystemProvider.ReadWrite<Path> {
    val filter = object : TraversalFilter<Path> {
        // A path passes if either contains the other under the provider's select, so siblings of
        // the root and of its ancestors are hidden.
        override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean {
            // show the root, everything under it and its ancestors
            return root.contains(path, select) || path.contains(root, select)
        }
    }
    return FilteredFileSystem.ReadWriteImpl(this, filter)
}

fun <Path> FileSystemProvider.ReadOnly<Path>.filterByRoot(root: Path): FileSystemProvider.ReadOnly<Path> {
    val filter = object : TraversalFilter<Path> {
        override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean {
            // show the root, everything under it and its ancestors
            return root.contains(path, select) || path.contains(root, select)
        }
    }
    // Identical filter, wrapped in the read-only implementation instead.
    return FilteredFileSystem.ReadOnlyImpl(this, filter)
}
