/*
 * Models the outcome of computing a working-tree delta: a computed delta with a refresh-attempted
 * flag, an over-cap count with its cap, or an unavailable reason.
 */
package ai.grazie.code.indexing.vcs.localChanges

sealed interface WorkingTreeDeltaResult {
    data class Computed(
        val delta: WorkingTreeDelta,
        val indexRefreshAttempted: Boolean = false,
    ) : WorkingTreeDeltaResult

    data class OverCap(
        val changedPaths: Int,
        val cap: Int,
    ) : WorkingTreeDeltaResult

    data class Unavailable(val reason: String) : WorkingTreeDeltaResult
}
