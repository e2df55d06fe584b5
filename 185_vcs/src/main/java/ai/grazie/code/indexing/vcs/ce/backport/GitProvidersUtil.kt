/*
 * Parses the text printed by git ls-tree into tree entries and can regroup them by parent
 * directory. parseGitLsTree turns each well-formed line into an entry and drops the rest.
 * organizeEntriesByParentDir keys the entries by directory and cuts each path down to its file
 * name. parseGitLsTreeRecursive runs the two in turn.
 */
package ai.grazie.code.indexing.vcs.ce.backport

import ai.grazie.code.indexing.ce.model.EmbGitTreeEntry

object GitProvidersUtil {
    fun parseGitLsTree(output: String): List<EmbGitTreeEntry> {
        if (output.isBlank()) return emptyList()

        return output.lines()
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                // Expected line format: "<mode> <type> <hash>\t<path>"
                val parts = line.split('\t', limit = 2)
                if (parts.size != 2) {
                    null
                } else {
                    val metaParts = parts[0].split(' ')
                    // A line without exactly three space-separated fields before the tab is
                    // skipped without any error.
                    if (metaParts.size != 3) {
                        null
                    } else {
                        val gitMode = metaParts[0]
                        val typeStr = metaParts[1]
                        val hash = metaParts[2]
                        val path = parts[1]

                        EmbGitTreeEntry(
                            mode = gitMode,
                            type = typeStr,
                            hash = hash,
                            path = path,
                        )
                    }
                }
            }
    }

    fun organizeEntriesByParentDir(
        allEntries: List<EmbGitTreeEntry>
    ): Map<String, List<EmbGitTreeEntry>> {
        val result = mutableMapOf<String, MutableList<EmbGitTreeEntry>>()

        for (entry in allEntries) {
            // For "src/a/B.kt" this gives parent "src/a" and name "B.kt"; a top-level "README"
            // gets parent "" and keeps its name.
            val parentDir = entry.path.substringBeforeLast('/', "")
            val fileName = entry.path.substringAfterLast('/')
            val directEntry = entry.copy(path = fileName)
            // Within each directory list, entries keep their input order.
            result.getOrPut(parentDir) { mutableListOf() }.add(directEntry)
        }
        return result
    }

    fun parseGitLsTreeRecursive(output: String): Map<String, List<EmbGitTreeEntry>> {
        if (output.isBlank()) return emptyMap()
        val allEntries = parseGitLsTree(output)
        return organizeEntriesByParentDir(allEntries)
    }
}
