/*
 * Contract for one suspending step that takes a commit, its repository name and the indexing
 * stats, and returns a commit, possibly rewritten.
 */
package ai.grazie.code.indexing.index.unfurls

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.index.indexingClient.CommitIndexingStats

interface UnfurlCommitProvider {
  suspend fun unfurlCommitMessage(
    commit: EmbGitCommit,
    repo: String,
    stats: CommitIndexingStats,
  ): EmbGitCommit
}
