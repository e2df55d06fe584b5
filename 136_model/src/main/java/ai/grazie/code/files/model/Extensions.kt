package ai.grazie.code.files.model

import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.vfs.filtered.FilteredFileSystem

/** The names of [path] and its parents, from the topmost one down to [path] itself. */
fun <Path> Path.components(select: FileSystemProvider.Select<Path>): List<String> =
    generateSequence(this) { select.parent(it) }.map { select.name(it) }.filter { it.isNotEmpty() }.toList().asReversed()

@JvmName("componentsOf")
fun <Path> Path.components(select: FileSystemProvider.Select<Path>, read: FileSystemProvider.Read<Path>): List<String> =
    components(select)

fun <Path> components(path: Path, select: FileSystemProvider.Select<Path>, read: FileSystemProvider.Read<Path>): List<String> =
    path.components(select)

/** Whether [other] is this path or lies under it. */
fun <Path> Path.contains(other: Path, select: FileSystemProvider.Select<Path>): Boolean {
    val self = select.toAbsolutePathString(this)
    return generateSequence(other) { select.parent(it) }.any { select.toAbsolutePathString(it) == self }
}

suspend fun <Path> FileSystemProvider.Select<Path>.isFile(path: Path): Boolean = metadata(path)?.type == FileMetadata.FileType.File

suspend fun <Path> FileSystemProvider.Select<Path>.isDirectory(path: Path): Boolean =
    metadata(path)?.type == FileMetadata.FileType.Directory

/** The text of the file at [path], read as UTF-8. */
suspend fun <Path> FileSystemProvider.ReadOnly<Path>.text(path: Path): String = readText(path)

suspend fun <Path> FileSystemProvider.ReadWrite<Path>.createDirectory(path: Path) = create(path, FileMetadata.FileType.Directory)

/** The number of files under [path], in all its subfolders; 1 for a file. */
suspend fun <Path> FileSystemProvider.Select<Path>.countRecursivelyFiles(path: Path): Int =
    when (metadata(path)?.type) {
        FileMetadata.FileType.File -> 1
        FileMetadata.FileType.Directory -> list(path).sumOf { countRecursivelyFiles(it) }
        null -> 0
    }

/** All files under [roots] that [filter] shows; a folder that [filter] hides is not entered. */
suspend fun <Path> traverseAllFilesUnder(
    roots: Collection<Path>,
    select: FileSystemProvider.Select<Path>,
    filter: TraversalFilter<Path> = TraversalFilter.Any(),
): List<Path> {
    val files = mutableListOf<Path>()
    suspend fun visit(path: Path) {
        if (filter.hide(path, select)) return
        when (select.metadata(path)?.type) {
            FileMetadata.FileType.File -> files.add(path)
            FileMetadata.FileType.Directory -> select.list(path).forEach { visit(it) }
            null -> {}
        }
    }
    roots.forEach { visit(it) }
    return files
}

/** A view of this file system that shows only the paths that [filter] shows. */
fun <Path> FileSystemProvider.ReadOnly<Path>.filter(filter: TraversalFilter<Path>): FileSystemProvider.ReadOnly<Path> =
    FilteredFileSystem.ReadOnlyImpl(this, filter)

fun <Path> FileSystemProvider.ReadWrite<Path>.filter(filter: TraversalFilter<Path>): FileSystemProvider.ReadWrite<Path> =
    FilteredFileSystem.ReadWriteImpl(this, filter)
