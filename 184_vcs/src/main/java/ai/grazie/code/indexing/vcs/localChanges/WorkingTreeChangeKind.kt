/*
 * Kinds of local change; only DELETED means the path has no file.
 */
package ai.grazie.code.indexing.vcs.localChanges

enum class WorkingTreeChangeKind {
    ADDED,
    MODIFIED,
    DELETED,
    UNTRACKED,
    CONFLICTED,
}
