/*
 * Carries git's stdout text and whether any trace2 event reported a trivial fsmonitor answer.
 */
package ai.grazie.code.indexing.vcs.log

class FsmonitorTracedOutput(
  val stdout: String,
  val fsmonitorAnsweredTrivially: Boolean,
)
