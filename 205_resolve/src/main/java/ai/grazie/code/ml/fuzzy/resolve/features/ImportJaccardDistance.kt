/*
 * Finds the first import whose items match the function name by name or alias. It returns the
 * Jaccard distance between that import's package, with dots turned into slashes, and the
 * definition path stripped of its first segment and extension. It returns 1.0 when no import
 * matches.
 */
package ai.grazie.code.ml.fuzzy.resolve.features

import ai.grazie.code.ml.fuzzy.resolve.utils.ImportInfo

object ImportJaccardDistance {

    fun extract(
        functionName: String,
        imports: List<ImportInfo>,
        definitionPath: String
    ): Double {
        val bestImport = imports.firstOrNull { importInfo -> importInfo.items.any { it.name == functionName || it.alias == functionName } } ?: return 1.0

        // Example: package "a.b.c" and path "src/a/b/c.kt" are compared as "a/b/c" against
        // "a/b/c".
        return calculateJaccardDistance(bestImport.packageString.replace('.', '/'), definitionPath.substringAfter('/').substringBeforeLast('.'))
    }

    private fun calculateJaccardDistance(
        path1: String,
        path2: String
    ): Double = when {
        path1.isEmpty() && path2.isEmpty() -> 0.0
        else -> {
            val set1 = path1.tokenize().toSet()
            val set2 = path2.tokenize().toSet()
            val intersection = set1.intersect(set2)
            val union = set1.union(set2)
            // An empty union counts as a full match, so it gives distance 0.0, like the both-empty
            // case.
            val jaccardSimilarity = if (union.isEmpty()) 1.0 else intersection.size.toDouble() / union.size
            1.0 - jaccardSimilarity
        }
    }

}
