/*
 * Builds FileFilter objects that decide, per path, whether to show it, from lists of extensions or
 * names, a regex on the absolute path string, or file-system queries on a Select provider, then
 * combines them with not, and, or. Each factory returns an anonymous object whose suspend show
 * asks the given Read or Select; the receiver forms at the end wrap the same factories.
 */
package ai.grazie.code.files.model

/**
 * Matching is exact equality against any entry, so an empty array rejects every path.
 */
fun <Path> extensions(extensions: Array<String>, read: FileSystemProvider.Read<Path>): FileFilter<Path> = object : FileFilter<Path> {
    override suspend fun show(path: Path): Boolean = extensions.any { read.extension(path) == it }
}

fun <Path> names(names: Array<String>, read: FileSystemProvider.Read<Path>): FileFilter<Path> = object : FileFilter<Path> {
    override suspend fun show(path: Path): Boolean = names.any { read.name(path) == it }
}

fun <Path> regex(regex: Regex, select: FileSystemProvider.Select<Path>): FileFilter<Path> = object : FileFilter<Path> {
    // matches needs the whole absolute path string to match, not a part; for example ".*\\.kt"
    // accepts "/src/A.kt".
    override suspend fun show(path: Path): Boolean = regex matches select.toAbsolutePathString(path)
}

fun <Path> isFile(select: FileSystemProvider.Select<Path>): FileFilter<Path> = object : FileFilter<Path> {
    override suspend fun show(path: Path): Boolean = select.isFile(path)
}

fun <Path> isFolder(select: FileSystemProvider.Select<Path>): FileFilter<Path> = object : FileFilter<Path> {
    override suspend fun show(path: Path): Boolean = select.isDirectory(path)
}

fun <Path> isHidden(select: FileSystemProvider.Select<Path>): FileFilter<Path> = object : FileFilter<Path> {
    // Missing metadata counts as not hidden.
    override suspend fun show(path: Path): Boolean = select.metadata(path)?.hidden ?: false
}

fun <Path> isText(select: FileSystemProvider.Select<Path>): FileFilter<Path> = object : FileFilter<Path> {
    // Missing metadata compares unequal here and rejects the path, as in isBinary.
    override suspend fun show(path: Path): Boolean = select.metadata(path)?.content == FileMetadata.FileContent.Text
}

fun <Path> isBinary(select: FileSystemProvider.Select<Path>): FileFilter<Path> = object : FileFilter<Path> {
    override suspend fun show(path: Path): Boolean = select.metadata(path)?.content == FileMetadata.FileContent.Binary
}

fun <Path> not(projection: FileFilter<Path>): FileFilter<Path> = object : FileFilter<Path> {
    override suspend fun show(path: Path): Boolean = !projection.show(path)
}

infix fun <Path> FileFilter<Path>.and(other: FileFilter<Path>): FileFilter<Path> = object : FileFilter<Path> {
    // other.show is skipped when the left filter returns false, so its provider queries never run.
    override suspend fun show(path: Path): Boolean = this@and.show(path) && other.show(path)
}

infix fun <Path> FileFilter<Path>.or(other: FileFilter<Path>): FileFilter<Path> = object : FileFilter<Path> {
    // other is asked only when the left filter rejects the path.
    override suspend fun show(path: Path): Boolean = this@or.show(path) || other.show(path)
}

/**
 * The receiver compiles to a first parameter, so without the new JVM name this would clash with
 * the top-level isFile(select).
 */
@JvmName("isFileFilter")
fun <Path> FileSystemProvider.Select<Path>.isFile(): FileFilter<Path> = isFile(this)

@JvmName("isFolderFilter")
fun <Path> FileSystemProvider.Select<Path>.isFolder(): FileFilter<Path> = isFolder(this)

@JvmName("isHiddenFilter")
fun <Path> FileSystemProvider.Select<Path>.isHidden(): FileFilter<Path> = isHidden(this)

@JvmName("isTextFilter")
fun <Path> FileSystemProvider.Select<Path>.isText(): FileFilter<Path> = isText(this)

/**
 * Lets !filter be written, and the JVM name keeps it apart from the top-level not.
 */
@JvmName("notFilter")
operator fun <Path> FileFilter<Path>.not(): FileFilter<Path> = not(this)
