/*
 * Three subtree summary modes, each with a priority: Full 0, AsTree 1 holding a tree string, None
 * 2.
 */
package ai.grazie.code.indexing.index.raptor

sealed class RaptorSubtreeSummaryType(val priority: Int = 0) {
    object Full : RaptorSubtreeSummaryType() {
        override fun toString(): String = "Full"
    }

    class AsTree(val tree: String) : RaptorSubtreeSummaryType(1) {
        override fun toString(): String = "AsTree"
    }

    object None : RaptorSubtreeSummaryType(2) {
        override fun toString(): String = "None"
    }
}
