package ai.grazie.code.ml.fuzzy.resolve.features

import ai.grazie.code.ml.common.features.MLFeature

/**
 * Calculates the tree distance between two paths as the number of steps
 * needed to move from one path to another through their common ancestor.
 */
class TreeDistanceMLFeature(val cacheSize: Int = 0) : MLFeature {
    override val name: String = "tree_distance"
    /**
     * With cacheSize 0, each common-ancestor result is evicted at once and recomputed, while path
     * components are cached without bound.
     */
    private val cachingExtractor = CachingExtractor(cacheSize)

    /**
     * Example: "a/b/c" and "a/d" have 3 and 2 components sharing 1, so the distance is
     * (3-1)+(2-1)=3.
     */
    fun extract(path1: String, path2: String): Int {

        val commonLen = cachingExtractor.findCommonAncestor(path1, path2)
        val len1 = cachingExtractor.getPathComponents(path1).size
        val len2 = cachingExtractor.getPathComponents(path2).size

        // Distance is the sum of:
        // - Steps up from first path to common ancestor (len1 - commonLen)
        // - Steps up from second path to common ancestor (len2 - commonLen)
        return (len1 - commonLen) + (len2 - commonLen)
    }

    class CachingExtractor(cacheSize: Int = 1_000_000) {
        // Maps full path strings to their components for efficient reuse
        private val pathComponents = mutableMapOf<String, List<String>>()

        // LRU cache for common ancestor lengths between pairs of paths
        private val commonAncestorCache = LRUCache<Pair<String, String>, Int>(cacheSize)

        fun getPathComponents(path: String): List<String> =
            pathComponents.getOrPut(path) { path.replace('\\', '/').split('/') }

        /**
         * Finds the number of common components between two paths.
         * Results are cached using the path pair as key.
         */
        fun findCommonAncestor(path1: String, path2: String): Int {
            // Normalize order of paths in key for consistent caching
            val (p1, p2) = if (path1 < path2) path1 to path2 else path2 to path1
            val key = p1 to p2

            return commonAncestorCache.getOrPut(key) {
                val components1 = getPathComponents(p1)
                val components2 = getPathComponents(p2)
                components1.zip(components2)
                    .takeWhile { (a, b) -> a == b }
                    .size
            }
        }
    }

    private class LRUCache<K, V>(
        private val capacity: Int
    ) : LinkedHashMap<K, V>(capacity, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > capacity
    }
}
