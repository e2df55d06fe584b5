/*
 * Counts the steps between two paths in their segment tree: the segments after their longest
 * common prefix on each side, summed.
 */
package ai.grazie.code.features.resolve.ml.features

object TreeDistanceMLFeature: MLFeature {
    override val name = "tree_distance"

    fun extract(file1: String, file2: String, separator: String): Int {
        val path1 = file1.split(separator)
        val path2 = file2.split(separator)
        var commonPrefix = 0

        // zip stops at the shorter path. "a/b/c" and "a/d" share 1 segment, giving (3-1)+(2-1)=3.
        for ((i, j) in path1.indices.zip(path2.indices)) {
            if (path1[i] == path2[j]) {
                commonPrefix++
            } else {
                break
            }
        }
        return (path1.size - commonPrefix) + (path2.size - commonPrefix)
    }
}
