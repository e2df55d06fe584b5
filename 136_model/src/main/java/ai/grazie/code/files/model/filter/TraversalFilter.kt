package ai.grazie.code.files.model.filter

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.contains

/**
 * Decides which paths a traversal or a filtered file system shows. The file system is passed in, so one filter
 * serves any provider over the same path type.
 */
interface TraversalFilter<Path> {
    /** Should this [path] be visible? */
    suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean

    /** Should this [path] be hidden? */
    suspend fun hide(path: Path, select: FileSystemProvider.Select<Path>): Boolean = !show(path, select)

    companion object {
        /** Shows every path. */
        fun <Path> Any(): TraversalFilter<Path> = TraversalFilter { _, _ -> true }

        fun <Path> any(): TraversalFilter<Path> = Any()

        /** Turns a predicate into a filter. */
        operator fun <Path> invoke(predicate: suspend (Path, FileSystemProvider.Select<Path>) -> Boolean): TraversalFilter<Path> =
            object : TraversalFilter<Path> {
                override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean = predicate(path, select)
            }
    }
}

/** A test on a string: a name, an absolute path, ... */
typealias StringFilter = (String) -> Boolean

infix fun <Path> TraversalFilter<Path>.and(other: TraversalFilter<Path>): TraversalFilter<Path> =
    TraversalFilter { path, select -> this.show(path, select) && other.show(path, select) }

infix fun <Path> TraversalFilter<Path>.or(other: TraversalFilter<Path>): TraversalFilter<Path> =
    TraversalFilter { path, select -> this.show(path, select) || other.show(path, select) }

fun <Path> or(vararg filters: TraversalFilter<Path>): TraversalFilter<Path> =
    TraversalFilter { path, select -> filters.any { it.show(path, select) } }

fun <Path> and(vararg filters: TraversalFilter<Path>): TraversalFilter<Path> =
    TraversalFilter { path, select -> filters.all { it.show(path, select) } }

@JvmName("notFilter")
operator fun <Path> TraversalFilter<Path>.not(): TraversalFilter<Path> = TraversalFilter { path, select -> !show(path, select) }

fun <Path> not(filter: TraversalFilter<Path>): TraversalFilter<Path> = !filter

/** Applies [filter] to the absolute path string. */
fun <Path> absolute(filter: StringFilter): TraversalFilter<Path> =
    TraversalFilter { path, select -> filter(select.toAbsolutePathString(path)) }

@JvmName("absoluteFilter")
fun <Path> StringFilter.absolute(): TraversalFilter<Path> = absolute(this)

/** Applies [filter] to the name of the path. */
fun <Path> name(filter: StringFilter): TraversalFilter<Path> = TraversalFilter { path, select -> filter(select.name(path)) }

@JvmName("nameFilter")
fun <Path> StringFilter.name(): TraversalFilter<Path> = name(this)

/** Matches strings against a glob pattern, see [GlobPattern]. */
fun glob(pattern: String, caseSensitive: Boolean = true): StringFilter = GlobPattern.compile(pattern, caseSensitive).glob()

/** Matches strings that contain every one of [tokens], ignoring case. */
fun tokens(tokens: Set<String>): StringFilter {
    val lowercase = tokens.map { it.lowercase() }
    return { value -> value.lowercase().let { text -> lowercase.all { it in text } } }
}

fun <Path> isFolder(): TraversalFilter<Path> =
    TraversalFilter { path, select -> select.metadata(path)?.type == FileMetadata.FileType.Directory }

fun <Path> isFile(): TraversalFilter<Path> =
    TraversalFilter { path, select -> select.metadata(path)?.type == FileMetadata.FileType.File }

/**
 * Hides the paths whose path relative to their root in [roots] contains a match of this regex. Paths outside
 * every root are shown.
 */
fun <Path> Regex.toExcludingTraversalFilter(roots: Collection<Path>): TraversalFilter<Path> = TraversalFilter { path, select ->
    val root = roots.firstOrNull { it.contains(path, select) }
    val relative = root?.let { select.relativize(it, path) }
    relative == null || !containsMatchIn(relative)
}

object PathFilters {
    /** Shows [root], the paths under it and its parents, so a walk from the top still reaches it. */
    fun <Path> byRoot(root: Path): TraversalFilter<Path> =
        TraversalFilter { path, select -> root.contains(path, select) || path.contains(root, select) }
}
