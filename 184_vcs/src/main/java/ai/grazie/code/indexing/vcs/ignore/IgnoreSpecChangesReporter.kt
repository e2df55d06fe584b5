package ai.grazie.code.indexing.vcs.ignore

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.model.exceptions.IgnoreSpecNotAppliedWarning
import ai.grazie.code.indexing.model.isBlankIgnoreSpec
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/** Warns when local changes to an ignore file are not applied. */
class IgnoreSpecChangesReporter(
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val onWarning: (IgnoreSpecNotAppliedWarning) -> Unit,
) {
    // Paths already checked, so each one is warned about at most once.
    private val checked: ConcurrentHashMap.KeySetView<Path, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * [committed] is the committed content of [path]; null with [inRevision] means it could
     * not be read from git.
     */
    suspend fun report(path: Path, inRevision: Boolean, committed: String?) {
        // Changes to .gitignore are not reported.
        if (path.fileName?.toString() == GIT_IGNORE_FILE_NAME) return

        // Reported whatever the disk holds, and it shares the once-per-path rule with check
        // through the same set.
        if (inRevision && committed == null) return reportUnreadable(path)

        check(path, committed)
    }

    private suspend fun check(path: Path, committed: String?) {
        // This pre-check only skips the read; it is not atomic, so the add below decides which
        // caller warns.
        if (path in checked) return

        val onDisk = try {
            fileSystemProvider.readTextOrNull(path)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed as a read failure.
            throw e
        } catch (e: Exception) {
            logger.debug { "Failed to read $path for comparison with its committed version: ${e.message}" }
            // The path stays unmarked, so a later call retries the comparison.
            return
        }

        // Absent both on disk and in the commit: nothing to compare.
        if (onDisk == null && committed == null) return
        // Marked only after a successful read with something to compare; if another caller added
        // it first, that caller warns.
        if (!checked.add(path)) return
        // Equal contents still leave the path marked, so it is never compared again.
        if (onDisk?.normalizeLineEndings() == committed?.normalizeLineEndings()) return

        val summary = when {
            // Both-null was ruled out above, so here the file exists only on disk.
            committed == null -> "Ignore file $path is not committed, so it is not applied"
            onDisk == null -> "Ignore file $path is deleted locally; its committed version is still applied"
            else -> "Ignore file $path has uncommitted changes; they are not applied, only the committed version is"
        }
        warn(
            // A local, blank .jbcontextignore gets a hint on how to make it take effect.
            if (onDisk != null && isLocalOptOut(path, onDisk, committed)) {
                "$summary. $LOCAL_OPT_OUT_HINT"
            } else {
                summary
            }
        )
    }

    private fun reportUnreadable(path: Path) {
        if (!checked.add(path)) return
        warn("Ignore file $path cannot be read from git: it is too large, stored in Git LFS, or a symlink that cannot be followed")
    }

    private fun warn(message: String) {
        logger.warn { message }
        onWarning(IgnoreSpecNotAppliedWarning(message))
    }

    // A .jbcontextignore that is blank on disk while the committed one is missing or not blank.
    private fun isLocalOptOut(path: Path, onDisk: String, committed: String?): Boolean =
        path.fileName?.toString() == ".jbcontextignore"
            && isBlankIgnoreSpec(onDisk)
            && (committed == null || !isBlankIgnoreSpec(committed))

    // Treats CRLF and LF line endings as equal.
    private fun String.normalizeLineEndings(): String = replace("\r\n", "\n")

    companion object {
        private const val GIT_IGNORE_FILE_NAME = ".gitignore"

        private const val LOCAL_OPT_OUT_HINT =
            "To exclude its directory, commit it: only an empty .jbcontextignore in the repository root works without a commit"

        private val logger = KotlinLogging.logger { }
    }
}
