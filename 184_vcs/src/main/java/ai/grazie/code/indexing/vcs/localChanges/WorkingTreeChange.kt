/*
 * Pairs a changed path with its kind; only deletions leave no content.
 */
package ai.grazie.code.indexing.vcs.localChanges

data class WorkingTreeChange(
    val path: String,
    val kind: WorkingTreeChangeKind,
) {
    val hasWorkingTreeContent: Boolean
        get() = kind != WorkingTreeChangeKind.DELETED
}
