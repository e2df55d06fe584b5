package ai.grazie.code.indexing.vcs.log

/**
 * One entry in a `git diff --name-status` output. [score] is the optional rename/copy similarity that git emits as
 * part of the status token (e.g. `R100`, `C85`).
 */
data class EmbGitNameStatusEntry(
  val status: Char,
  val score: Int?,
  val path: String,
  val oldPath: String? = null,
)
