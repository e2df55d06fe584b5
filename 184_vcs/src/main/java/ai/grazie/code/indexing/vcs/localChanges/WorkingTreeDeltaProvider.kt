package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.types.utils.FileUtils
import ai.grazie.code.indexing.vcs.log.EmbGitCommandBasedProviders
import ai.grazie.code.indexing.vcs.log.EmbGitStatusEntry
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path

/**
 * Builds a [WorkingTreeDelta]: the paths changed by commits between a base revision and HEAD,
 * combined with git's working tree status against HEAD.
 */
object WorkingTreeDeltaProvider {
    /**
     * Default cap on the number of changed paths; above it the overlay is skipped.
     */
    const val DEFAULT_MAX_CHANGED_PATHS = 500

    private val logger = KotlinLogging.logger {}

    /**
     * @param baseRevision revision diffed against HEAD.
     */
    suspend fun compute(
        projectDir: Path,
        baseRevision: String,
        gitProviders: EmbGitCommandBasedProviders,
        isExcluded: suspend (Path) -> Boolean = { false },
        maxChangedPaths: Int = DEFAULT_MAX_CHANGED_PATHS,
        eventListener: IndexingEventListener? = null,
        refreshStaleIndex: Boolean = false
    ): WorkingTreeDeltaResult {
        val committed = GitLogUtils.callGitSafely(
            failedActionString = "Failed to diff $baseRevision against HEAD",
            eventListener = eventListener
        ) { gitProviders.diffTreeNameStatus(projectDir, baseRevision, "HEAD") }
            ?: return WorkingTreeDeltaResult.Unavailable("git diff against $baseRevision failed")

        // Insertion order keeps git's output order; local-only paths are appended after the
        // committed ones.
        val committedKinds = LinkedHashMap<String, WorkingTreeChangeKind>()
        for (entry in committed) {
            committedKinds.record(entry.path, entry.status.toChangeKind())
        }
        // Checked before reading the status, so an oversized committed diff returns without
        // running git status or touching the index.
        if (committedKinds.size > maxChangedPaths) return overCap(baseRevision, committedKinds.size, maxChangedPaths)

        // With refreshStaleIndex set, git may write its index again while reading the status.
        val status = GitLogUtils.callGitSafely(
            failedActionString = "Failed to read the working tree status",
            eventListener = eventListener
        ) { gitProviders.statusAgainstHead(projectDir, refreshStaleIndex) }
            ?: return WorkingTreeDeltaResult.Unavailable("git status failed")
        if (status.indexRefreshAttempted) {
            logger.info { "Fsmonitor could not narrow the scan of $projectDir; wrote its git index again" }
        }

        val localKinds = LinkedHashMap<String, WorkingTreeChangeKind>()
        for (entry in status.entries) {
            localKinds.record(entry.path, entry.toChangeKind())
        }

        // Local kinds win per path: git status reflects the current working tree.
        val kindByPath = committedKinds.toMutableMap().apply { putAll(localKinds) }
        // Checked again because local-only paths can push the merged count over the cap. Exclusion
        // comes later, so excluded paths still count toward it.
        if (kindByPath.size > maxChangedPaths) return overCap(baseRevision, kindByPath.size, maxChangedPaths)

        val changes = kindByPath.mapNotNull { (path, kind) ->
            // Deletions are kept even under excluded paths.
            if (kind != WorkingTreeChangeKind.DELETED && isExcluded(projectDir.resolve(path))) {
                null
            } else {
                WorkingTreeChange(path, kind)
            }
        }
        return WorkingTreeDeltaResult.Computed(
            WorkingTreeDelta(baseRevision, changes),
            indexRefreshAttempted = status.indexRefreshAttempted,
        )
    }

    private fun overCap(baseRevision: String, changedPaths: Int, cap: Int): WorkingTreeDeltaResult.OverCap {
        logger.info { "Working tree diverges from $baseRevision by $changedPaths paths (cap $cap); skipping overlay" }
        return WorkingTreeDeltaResult.OverCap(changedPaths, cap)
    }

    /** Records the kind under the normalized path, merging with a kind already recorded there. */
    private fun MutableMap<String, WorkingTreeChangeKind>.record(
        path: String,
        kind: WorkingTreeChangeKind
    ) {
        val normalized = FileUtils.toNormalizedPath(path)
        // Entries whose path normalizes to an empty string are dropped.
        if (normalized.isEmpty()) return

        // Two entries that normalize to the same path are merged instead of the later one
        // replacing the earlier.
        put(normalized, get(normalized)?.merge(kind) ?: kind)
    }

    /**
     * Conflicts always stay conflicts; a deletion yields to the other kind; otherwise the
     * incoming kind wins.
     */
    private fun WorkingTreeChangeKind.merge(other: WorkingTreeChangeKind) = when {
        // For example, DELETED merged with ADDED gives ADDED, and MODIFIED merged with CONFLICTED
        // gives CONFLICTED.
        this == WorkingTreeChangeKind.CONFLICTED || other == WorkingTreeChangeKind.CONFLICTED -> WorkingTreeChangeKind.CONFLICTED
        this == WorkingTreeChangeKind.DELETED -> other
        other == WorkingTreeChangeKind.DELETED -> this
        else -> other
    }

    /** `git diff --name-status` letters. */
    private fun Char.toChangeKind() = when (this) {
        'A' -> WorkingTreeChangeKind.ADDED
        // Copy: the destination is a new path
        'C' -> WorkingTreeChangeKind.ADDED
        'D' -> WorkingTreeChangeKind.DELETED
        'U' -> WorkingTreeChangeKind.CONFLICTED
        else -> WorkingTreeChangeKind.MODIFIED
    }

    /**
     * XY categories of `git status --porcelain=v2`; unmerged (`u`) entries are conflicts and
     * untracked (`?`) entries are reported as untracked.
     */
    private fun EmbGitStatusEntry.toChangeKind(): WorkingTreeChangeKind {
        // A missing XY character is read as '.', meaning unchanged.
        val inIndex = xy.getOrElse(0) { '.' }
        val inWorkingTree = xy.getOrElse(1) { '.' }
        return when {
            // The entry type is checked before XY, so unmerged and untracked entries never fall
            // through to the letter checks.
            type == 'u' -> WorkingTreeChangeKind.CONFLICTED
            type == '?' -> WorkingTreeChangeKind.UNTRACKED
            // Deletion is tested before addition, so an entry with XY "AD" (added to the index,
            // then deleted from the working tree) counts as DELETED.
            inWorkingTree == 'D' || inIndex == 'D' -> WorkingTreeChangeKind.DELETED
            inIndex == 'A' || inWorkingTree == 'A' -> WorkingTreeChangeKind.ADDED
            else -> WorkingTreeChangeKind.MODIFIED
        }
    }
}
