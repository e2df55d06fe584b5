package ai.grazie.code.ml.fuzzy.resolve.features

/**
 * With the default size 0, the common-ancestor cache evicts each entry as soon as it is added, so
 * only path components stay cached.
 */
class FileTreeDistance(cacheSize: Int = 0) {

    private val caching = CachingExtractor(cacheSize)

    /**
     * Extracts the tree distance between two paths: the number of levels from each path
     * up to their deepest common ancestor, summed.
     * It is zero when both paths are the same.
     */
    fun extract(path1: String, path2: String): Int {
        val commonAncestorDepth = caching.findCommonAncestor(path1, path2)
        val depth1 = caching.getPathComponents(path1).size
        val depth2 = caching.getPathComponents(path2).size

        // The file name counts as a level: "a/b/x.kt" and "a/c/y.kt" share 1 component, giving 2 +
        // 2 = 4.
        val levelsUpFromFile1 = depth1 - commonAncestorDepth
        val levelsUpFromFile2 = depth2 - commonAncestorDepth

        return levelsUpFromFile1 + levelsUpFromFile2
    }

    /**
     * A class that provides the path components and common ancestor depth used for the path distance between two files.
     * It caches the path components of files as well as the common ancestor depth between previous tested pairs.
     */
    class CachingExtractor(cacheSize: Int = 1_000_000) {
        /**
         * This map is never evicted and grows with every distinct path.
         */
        private val pathComponents: MutableMap<String, List<String>> = mutableMapOf()
        private val commonAncestorCache = LRUCache<Pair<String, String>, Int>(cacheSize)

        fun getPathComponents(path: String): List<String> {
            return pathComponents.getOrPut(path) { path.replace('\\', '/').split('/') }
        }

        fun findCommonAncestor(path1: String, path2: String): Int {
            // The key is ordered, so (p, q) and (q, p) share one entry.
            val cacheKey = if (path1 < path2) path1 to path2 else path2 to path1

            return commonAncestorCache.getOrPut(cacheKey) {
                val components1 = getPathComponents(cacheKey.first)
                val components2 = getPathComponents(cacheKey.second)
                components1.zip(components2).takeWhile { (a, b) -> a == b }.size
            }
        }
    }

    private class LRUCache<K, V>(private val capacity: Int) : LinkedHashMap<K, V>(capacity, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
            return size > capacity
        }
    }
}
