/*
 * Builds a read-only or read-write filtered file system that hides the paths matched by
 * gitignore-style ignore files plus a built-in default list. Each ignore file is read and decoded,
 * and every non-comment line becomes a negated TraversalFilter. All lines from all files are
 * joined with "and", so a path is shown only when no pattern excludes it. The combined filter
 * works on VirtualPath values relative to dotIgnoreRoot, so getFilter relativizes each real path
 * first and passes a view mapped to that root as the select.
 */
package ai.grazie.code.files.sandbox.standard

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.contains
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.filter.absolute
import ai.grazie.code.files.model.filter.and
import ai.grazie.code.files.model.filter.glob
import ai.grazie.code.files.model.filter.isFolder
import ai.grazie.code.files.model.filter.name
import ai.grazie.code.files.model.filter.not
import ai.grazie.code.files.sandbox.AiIgnoreFileNamesHolder
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.filtered.FilteredFileSystem
import ai.grazie.code.files.vfs.filtered.filterByRoot
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import io.github.oshai.kotlinlogging.KotlinLogging

object FileSystemIgnoreSandbox {

    private val logger = KotlinLogging.logger {}

    /**
     * Appended after the caller's ignore files in toFilter, so these names are hidden even when
     * ignoreFiles is empty.
     */
    private val defaultIgnore = """
        .git
        .gitattributes
        ${AiIgnoreFileNamesHolder.FILE_NAMES.joinToString("\n")}
    """.trimIndent()

    /**
     * Converts the content of an ignore file to a TraversalFilter.
     * Supports absolute (leading '/'), folder (trailing '/'), nested and plain name patterns; negations are skipped.
     */
    private fun filter(content: String): TraversalFilter<VirtualPath> {
        // The fold starts from TraversalFilter.Any and "and"s each line's filter onto it, so blank
        // or comment-only content adds no restriction beyond Any.
        return content.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.normalize() }
            .fold(TraversalFilter.Any<VirtualPath>() as TraversalFilter<VirtualPath>) { filter, line ->
                val lineFilter = if (line.startsWith("!")) {
                    // Returning the accumulated filter drops this line entirely, so a negation
                    // never re-shows a path hidden by another line.
                    logger.error { "Negations are not yet supported: $line. Ignoring." }
                    return@fold filter
                } else {
                    // Slashes are stripped only for the glob, while the branch below is still
                    // chosen from the unstripped line. For "/out/" the pattern is "out", and the
                    // absolute branch wins, so the trailing slash adds no folder-only check.
                    val pattern = line.trim('/')

                    // Anchored to the root: hides "/pattern" itself and everything beneath it.
                    if (line.startsWith("/")) { // absolute path
                        !absolute(glob("/$pattern")) and !absolute(glob("/$pattern/**"))
                    } else if (line.endsWith("/")) { // the folder
                        // For "build/", a folder named build at any depth is hidden along with its
                        // contents, but a plain file named build stays visible because the first
                        // term also requires isFolder.
                        !(absolute(glob("**/${pattern}")) and isFolder()) and !absolute(glob("**/${pattern}/**"))
                    } else if (line.contains("/")) {
                        !absolute(glob("**/${pattern}")) and !absolute(glob("**/${pattern}/**"))
                    } else {
                        // A pattern without a slash is matched against the last name only, so
                        // "*.log" hides every matching file or folder at any depth.
                        !name(glob(line)) // folders/files anywhere in the path
                    }
                }

                filter and lineFilter
            }
    }

    private fun String.normalize(): String {
        return this.trim()
            .let { if (it.endsWith("/**")) it.removeSuffix("**") else it }
            .removePrefix("**/")
            .replace("\\", "/")
    }

    private fun String.onAnyLevel(): String {
        return this.anyLevelBefore().anyLevelAfter()
    }

    private fun String.anyLevelBefore(): String {
        return if (this.startsWith("**/")) {
            this
        } else {
            "**/${this}"
        }
    }

    private fun String.anyLevelAfter(): String {
        return if (this.endsWith("/**")) {
            this
        } else {
            "$this/**"
        }
    }

    /**
     * Uses TraversalFilter to filter the files & folders.
     * Paths are relativized to [dotIgnoreRoot] as VirtualPath before the filter is applied.
     */
    suspend fun <Path> sandbox(
        dotIgnoreRoot: Path,
        ignoreFiles: List<Path>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ): FilteredFileSystem.ReadOnly<Path> {
        val filter = ignoreFiles.toFilter(fs)
        // Maps dotIgnoreRoot to VirtualPath.ROOT, so the filter can select children in the same
        // relative path space that its patterns use.
        val mapped = MappedFileSystem.ReadOnlyImpl(dotIgnoreRoot, VirtualPath.ROOT, fs)
        return FilteredFileSystem.ReadOnlyImpl(fs.filterByRoot(dotIgnoreRoot), getFilter(dotIgnoreRoot, fs, filter, mapped))
    }

    /**
     * Uses TraversalFilter to filter the files & folders.
     * Paths are relativized to [dotIgnoreRoot] as VirtualPath before the filter is applied.
     */
    suspend fun <Path> sandbox(
        dotIgnoreRoot: Path,
        ignoreFiles: List<Path>,
        fs: FileSystemProvider.ReadWrite<Path>,
    ): FilteredFileSystem.ReadWrite<Path> {
        val filter = ignoreFiles.toFilter(fs)
        val mapped = MappedFileSystem.ReadOnlyImpl(dotIgnoreRoot, VirtualPath.ROOT, fs)
        return FilteredFileSystem.ReadWriteImpl(fs.filterByRoot(dotIgnoreRoot), getFilter(dotIgnoreRoot, fs, filter, mapped))
    }

    private suspend fun <Path> List<Path>.toFilter(
        fs: FileSystemProvider.Read<Path>,
    ): TraversalFilter<VirtualPath> {
        // Each file is decoded with decodeToString and joined with "and", so the order of
        // ignoreFiles does not change the result.
        val filter = fold(TraversalFilter.Any<VirtualPath>() as TraversalFilter<VirtualPath>) { filter,
                                                                                               path ->
            val content = fs.read(path).decodeToString()
            filter and filter(content)
        }

        return filter and filter(defaultIgnore)
    }

    private fun <Path> getFilter(dotIgnoreRoot: Path, fs: FileSystemProvider.ReadOnly<Path>, filter: TraversalFilter<VirtualPath>, mapped: MappedFileSystem.ReadOnlyImpl<Path>): TraversalFilter<Path> {
        return object : TraversalFilter<Path> {
            override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean {
                // When contains reports true for this path against dotIgnoreRoot, the path is
                // shown without consulting any pattern.
                return if (path.contains(dotIgnoreRoot, fs)) {
                    true
                } else {
                    // If relativize returns null, there is no VirtualPath to test, and the path is
                    // hidden by the "?: false" fallback.
                    val relativized = fs.relativize(dotIgnoreRoot, path)
                    val virtualPath = relativized?.let { VirtualPath.of(relativized) }
                    virtualPath?.let {
                        filter.show(it, mapped)
                    } ?: false
                }
            }
        }
    }

    // Splits the absolute path string on '/' into a VirtualPath
    private fun <Path> toVirtualLike(path: Path, fs: FileSystemProvider.ReadOnly<Path>): VirtualPath {
        return fs.toAbsolutePathString(path).split("/").let { VirtualPath(it) }
    }
}
