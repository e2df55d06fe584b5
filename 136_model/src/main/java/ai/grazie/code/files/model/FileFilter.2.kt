/*
 * Builds FileFilter predicates over a generic path type, each answering show(path). Leaf filters
 * ask a Read or Select provider about a path's extension, name, absolute path, kind or metadata.
 * The not, and and or functions wrap existing filters and call them only when the new filter is
 * evaluated.
 */
package ai.grazie.code.files.model

/**
 * Passes when the path's extension equals any given one exactly; an empty vararg matches nothing.
 */
fun <Path> extensions(
    vararg extensions: String,
    read: FileSystemProvider.Read<Path>,
): FileFilter<Path> = FileFilter { path ->
    extensions.any { extension ->
        read.extension(path) == extension
    }
}

fun <Path> names(
    vararg names: String,
    read: FileSystemProvider.Read<Path>,
): FileFilter<Path> = FileFilter { path ->
    names.any { name ->
        read.name(path) == name
    }
}

/**
 * Regex.matches needs the whole absolute path string to match, not just part of it.
 */
fun <Path> regex(regex: Regex, select: FileSystemProvider.Select<Path>): FileFilter<Path> = FileFilter { path ->
    regex.matches(select.toAbsolutePathString(path))
}

fun <Path> isFile(select: FileSystemProvider.Select<Path>): FileFilter<Path> = FileFilter { path ->
    select.isFile(path)
}

fun <Path> isFolder(select: FileSystemProvider.Select<Path>): FileFilter<Path> = FileFilter { path ->
    select.isDirectory(path)
}

/**
 * Null metadata counts as not hidden.
 */
fun <Path> isHidden(select: FileSystemProvider.Select<Path>): FileFilter<Path> = FileFilter { path ->
    select.metadata(path)?.hidden ?: false
}

/**
 * With null metadata, both isText and isBinary reject the path.
 */
fun <Path> isText(select: FileSystemProvider.Select<Path>): FileFilter<Path> = FileFilter { path ->
    select.metadata(path)?.content == FileMetadata.FileContent.Text
}

fun <Path> isBinary(select: FileSystemProvider.Select<Path>): FileFilter<Path> = FileFilter { path ->
    select.metadata(path)?.content == FileMetadata.FileContent.Binary
}

fun <Path> not(projection: FileFilter<Path>): FileFilter<Path> = FileFilter { path ->
    !projection.show(path)
}

/**
 * Short-circuits, so other is never asked when this rejects the path.
 */
fun <Path> FileFilter<Path>.and(other: FileFilter<Path>): FileFilter<Path> = FileFilter { path ->
    this.show(path) && other.show(path)
}

/**
 * Here other is asked only when this rejects the path.
 */
fun <Path> FileFilter<Path>.or(other: FileFilter<Path>): FileFilter<Path> = FileFilter { path ->
    this.show(path) || other.show(path)
}
