/*
 * Fetches the current diff of each given repository, merges them into one commit-message request
 * and streams the generated text back.
 */
package ai.grazie.code.features.vcs

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.vcs.model.GitProvider
import ai.grazie.model.task.exec.StreamDataTasksExecutor
import ai.grazie.model.task.library.code.CodeGenerateCommitMessageTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class VCSGenerateCommitMessageFeature<Path>(
  private val gitProvider: GitProvider<Path>,
  private val executor: StreamDataTasksExecutor
) : AiCodeFeature {
  suspend fun generate(repositories: List<Path>): Flow<String> {
    // Diffs are fetched one after another in list order, so their order in the joined text follows
    // the repositories list.
    val diffs = repositories.map { gitProvider.getCurrentDiff(it) }

    // Diffs of all repositories are joined and trimmed before being sent
    val diff = trimDiff(diffs.joinToString("\n"))
    val call = CodeGenerateCommitMessageTask.default(diff, "")
    // Each streamed item is reduced to its content text, so callers receive text pieces in the
    // order the executor emits them.
    return executor.execute(call).map { it.content }
  }
}
