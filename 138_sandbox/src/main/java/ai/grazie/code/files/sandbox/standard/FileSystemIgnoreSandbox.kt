package ai.grazie.code.files.sandbox.standard

import ai.grazie.code.files.model.ignore.DotIgnoreFilter
import ai.grazie.code.files.model.ignore.toTraversalFilter
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter
import ai.grazie.code.files.model.filter.PathFilters
import ai.grazie.code.files.model.filter.and
import ai.grazie.code.files.model.filter.TraversalFilter

/**
 * A wrapper over filesystem that applies a basic set of *defaultIgnores* and, optionally, respects AI/DotIgnore files.
 */
object FileSystemIgnoreSandbox {
    /**
     * The ignore files' own names are listed here, so the sandboxed view never shows them.
     */
    private val defaultIgnores = listOf(
        ".git",
        ".gitattributes",
    ) + DotIgnoreFilter.ALL_AI_IGNORE_FILE_NAMES

    /**
     * @param dotIgnoreRoot Directory that is considered the project root for a [DotIgnoreFilter]. Each ignore file is
     * only used while resolving the ignores of nodes under the directory that is its parent.
     *
     * @param ignoreFiles Files whose contents are used to build a [DotIgnoreFilter] to determine if nodes should be
     * hidden. See [DotIgnoreFilter] for more details.
     */
    fun <Path> sandbox(
        dotIgnoreRoot: Path,
        ignoreFiles: List<Path>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ): FileSystemProvider.ReadOnly<Path> {
        // A path is shown only when it lies under dotIgnoreRoot and all three filters accept it.
        val filter =
            PathFilters.byRoot(dotIgnoreRoot) and
                    ignoreFilter(fs, ignoreFiles) and
                    defaultIgnoresFilter()

        return fs.filter(filter)
    }

    /**
     * @param dotIgnoreRoot Directory that is considered the project root for a [DotIgnoreFilter]. Each ignore file is
     * only used while resolving the ignores of nodes under the directory that is its parent.
     *
     * @param ignoreFiles Files whose contents are used to build a [DotIgnoreFilter] to determine if nodes should be
     * hidden. See [DotIgnoreFilter] for more details.
     */
    fun <Path> sandbox(
        dotIgnoreRoot: Path,
        ignoreFiles: List<Path>,
        fs: FileSystemProvider.ReadWrite<Path>,
    ): FileSystemProvider.ReadWrite<Path> {
        val filter =
            PathFilters.byRoot(dotIgnoreRoot) and
                    ignoreFilter(fs, ignoreFiles) and
                    defaultIgnoresFilter()

        return fs.filter(filter)
    }

    /**
     * Duplicate ignore files collapse through toSet, and they are read through the unwrapped
     * provider, so hiding them does not stop their rules from applying.
     */
    private fun <Path> ignoreFilter(
        fs: FileSystemProvider.ReadOnly<Path>,
        ignoreFiles: List<Path>,
    ): TraversalFilter<Path> = DotIgnoreFilter(fs, ignoreFiles.toSet()).toTraversalFilter()

    private fun <Path> defaultIgnoresFilter(): TraversalFilter<Path> = object : TraversalFilter<Path> {
        override suspend fun show(path: Path, fs: FileSystemProvider.Select<Path>): Boolean {
            // Matching is by name alone, so any node named ".git" or like an AI ignore file is
            // hidden at every depth, not only under the root.
            return !defaultIgnores.contains(fs.name(path))
        }
    }
}
