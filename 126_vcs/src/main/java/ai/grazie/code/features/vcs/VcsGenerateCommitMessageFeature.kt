/*
 * Produces commit-message text from repository diffs. `generate` builds one diff string from the
 * repositories, wraps it in a commit-message task call and runs it on the task service, returning
 * the streamed results as strings. With `avoidBlankDiff`, up to three diff variants are tried in
 * turn before one is used.
 */
package ai.grazie.code.features.vcs

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.vcs.model.GitDiffProvider
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.library.v2.vcs.VcsGenerateCommitMessageTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class VcsGenerateCommitMessageFeature<Path : Any?, Diff : Any?>(
    private val diffProvider: GitDiffProvider<Path, Diff>,
    private val executor: SuspendableTasksService,
    private val tag: TaskTag? = null
) : AiCodeFeature{
    suspend fun generate(
        repositories: List<Path>,
        paths: List<String> = emptyList(),
        avoidBlankDiff: Boolean = false
    ): Flow<String> {
        val diff = generateDiff(repositories, paths, avoidBlankDiff)
        val taskCall = createCallFromDiff(diff)
        val textFlow = executor.execute(taskCall)

        // The flow stays lazy, and each streamed result is reduced to its content string.
        return textFlow.map { it.content }
    }

    private suspend fun generateDiff(
        repositories: List<Path>, paths: List<String>, avoidBlankDiff: Boolean
    ): String {
        // The order is staged diff ignoring whitespace, then staged diff with whitespace, then the
        // diff that is not limited to staged changes, ignoring whitespace.
        if (avoidBlankDiff) {
            // Try progressively different diff variants until one is non-blank
            val diff1 = repositories.getDiff(paths, ignoreWhitespace = true, onlyCached = true)
            if (!diff1.isBlank()) return diff1

            val diff2 = repositories.getDiff(paths, ignoreWhitespace = false, onlyCached = true)
            if (!diff2.isBlank()) return diff2

            // This last variant is returned even when blank, so the task may still get an empty
            // diff.
            return repositories.getDiff(paths, ignoreWhitespace = true, onlyCached = false)
        }

        // This path passes no whitespace or staged-only flags to the provider, so its own handling
        // applies.
        val diffString = repositories
            .map { diffProvider.diff(it, paths) }.joinToString("\n")

        return trimDiff(diffString)
    }

    /**
     * Both branches send the diff with an empty text parameter; only a non-null tag changes the
     * task name.
     */
    private fun createCallFromDiff(diff: String): TaskCall =
        tag?.let {
            TaskCall(
                solving = VcsGenerateCommitMessageTask.name.tag(tag),
                parameters = TaskParameters.build {
                    add(VcsGenerateCommitMessageTask.Schema.diff, diff)
                    add(VcsGenerateCommitMessageTask.Schema.text, "")
                }
            )
        } ?: VcsGenerateCommitMessageTask.default(diff, "")

    private suspend fun List<Path>.getDiff(
        paths: List<String> = emptyList(), ignoreWhitespace: Boolean, onlyCached: Boolean
    ): String {
        val diffs = this
            .map { diffProvider.diff(it, paths, ignoreWhitespace, onlyCached) }
            .joinToString("\n")
        return trimDiff(diffs)
    }
}
