package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.types.cluster.ClusterPathStorage

/**
 * Stores file cluster paths compactly: a common prefix taken from the first path,
 * plus the remaining components of every path as indices into a table of unique components.
 */
class CompressedPathStorage(
    val suffixComponentsCount: Int = 2,
    val delimiter: String = "/",
) : ClusterPathStorage {
    /**
     * Set from the first non-empty path only and never recomputed until clear(), so every later
     * path is measured against that first path's prefix.
     */
    private var commonPrefix: String? = null
    private val uniqueComponents = mutableListOf<String>()
    private val componentToIndex = HashMap<String, Int>()
    private val pathEntries = mutableListOf<List<Int>>()
    private val entriesWithoutPrefix = HashSet<Int>()

    override val size: Int
        get() = pathEntries.size

    constructor(paths: List<String>) : this() {
        paths.forEach {
            addPath(it)
        }
    }

    override fun addPath(path: String) {
        // Determine common prefix

        if (commonPrefix == null) {
            if (path.isNotEmpty()) {
                val components = path.split(delimiter)
                // Everything but the last suffixComponentsCount components becomes the prefix:
                // "src/main/kotlin/A.kt" with 2 gives prefix "src/main". A path with two or fewer
                // components gives prefix "", which still fixes it.
                val prefixEndIndex = maxOf(0, components.size - suffixComponentsCount)
                commonPrefix = components.subList(0, prefixEndIndex).joinToString(delimiter)
            }
        }
        val prefix = commonPrefix ?: ""
        val prefixWithDelimiter = if (prefix.isEmpty()) "" else prefix + delimiter
        // A path that does not start with prefix plus delimiter is kept whole. The split limit
        // then folds any extra levels into the last component: "x/y/z/w" becomes "x", "y", "z/w".
        val relativePath = path.removePrefix(prefixWithDelimiter)

        // Split into components, limiting to suffixComponentsCount
        val components = relativePath.split(delimiter, limit = suffixComponentsCount + 1)

        // Convert to indices
        val componentIndices = components.map { getOrCreateIndex(it) }.toMutableList()

        // Ensure we always have suffixComponentsCount entries (pad with empty strings if needed)
        while (componentIndices.size < suffixComponentsCount) {
            // The padding shares the single index of "". getPaths skips empty components, so the
            // padding adds no stray delimiter.
            componentIndices.add(getOrCreateIndex(""))
        }
        if (prefixWithDelimiter.isNotEmpty() && !path.startsWith(prefixWithDelimiter)) entriesWithoutPrefix.add(pathEntries.size)
        pathEntries.add(componentIndices)
    }

    private fun getOrCreateIndex(component: String): Int {
        return componentToIndex.getOrPut(component) {
            uniqueComponents.add(component)
            uniqueComponents.lastIndex
        }
    }

    override val paths: List<String>
        get() {
        val prefix = commonPrefix ?: ""

        return pathEntries.mapIndexed { entryIndex, componentIndices ->
            val prefix = if (entryIndex in entriesWithoutPrefix) "" else prefix
            // Reconstruct the relative path from indices
            val components = componentIndices.map { uniqueComponents.getOrNull(it) ?: "" }

            // Build the full path, being careful with delimiters
            val pathBuilder = StringBuilder()
            pathBuilder.append(prefix)
            components.forEachIndexed { index, component ->
                if (component.isNotEmpty()) {
                    // Add delimiter before component if:
                    // 1. It's not the first component, OR
                    // 2. It's the first component but we have a prefix (meaning relative path is nested)
                    if (index == 0 && prefix.isNotEmpty()) {
                        pathBuilder.append(delimiter)
                    } else if (index > 0) {
                        pathBuilder.append(delimiter)
                    }
                    pathBuilder.append(component)
                }
            }

            pathBuilder.toString()
        }
    }

    override fun clear() {
        // Resetting the prefix lets the next added path choose a new one.
        commonPrefix = null
        uniqueComponents.clear()
        componentToIndex.clear()
        pathEntries.clear()
        entriesWithoutPrefix.clear()
    }
}
