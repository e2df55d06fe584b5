/*
 * Starts project indexing as a child coroutine of the receiver scope and stores its Job on the
 * client, so the next call can cancel it.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.snapshot.Snapshot
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Cancels any indexing job still running before launching a new one in this scope.
internal suspend fun CoroutineScope.launchProjectIndexing(
  client: CommitInternalFileIndexingClient,
  isGitEnabled: Boolean,
  gitProviders: EmbGitProviders<Path>,
  projectDir: Path,
  progressReporter: IndexingProgressReporter,
  snapshot: Snapshot,
) {
  // cancel() only requests cancellation without waiting, so the previous run may still be
  // finishing when the new one starts.
  client.indexingJob?.cancel()
  // launch returns at once; the real work happens in runProjectIndexing.
  client.indexingJob = launch {
    runProjectIndexing(
      isGitEnabled,
      gitProviders,
      projectDir,
      progressReporter,
      client,
      snapshot
    )
  }
}
