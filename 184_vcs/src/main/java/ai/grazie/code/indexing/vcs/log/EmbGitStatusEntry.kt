package ai.grazie.code.indexing.vcs.log

/**
 * One parsed `git status` line; [xy] holds its two-letter status code.
 */
data class EmbGitStatusEntry(
  val type: Char, // 1 (normal), 2 (rename), u (unmerged), ?
  val xy: String,
  val path: String,
)
