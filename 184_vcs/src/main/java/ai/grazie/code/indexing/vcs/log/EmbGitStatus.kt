package ai.grazie.code.indexing.vcs.log

/**
 * Parsed `git status` entries plus a flag that tells whether a refresh of `.git/index` was attempted while
 * producing the listing.
 */
class EmbGitStatus(
  val entries: List<EmbGitStatusEntry>,
  val indexRefreshAttempted: Boolean,
)
