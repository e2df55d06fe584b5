/*
 * Holds local changes against a base revision and derives ordered path sets from them once, at
 * construction.
 */
package ai.grazie.code.indexing.vcs.localChanges

class WorkingTreeDelta(
    val baseRevision: String,
    val changes: List<WorkingTreeChange>,
) {
    /**
     * Insertion-ordered; a path listed twice with different kinds can land both here and in
     * deletedPaths.
     */
    val contentPaths: Set<String> =
        changes
            .asSequence()
            .filter { it.hasWorkingTreeContent }
            .mapTo(linkedSetOf()) { it.path }

    /**
     * Every changed path, deleted ones included.
     */
    val shadowPaths: Set<String> =
        changes.mapTo(linkedSetOf()) { it.path }

    val deletedPaths: Set<String> =
        changes
            .asSequence()
            .filterNot { it.hasWorkingTreeContent }
            .mapTo(linkedSetOf()) { it.path }

    fun isEmpty(): Boolean = changes.isEmpty()
}
