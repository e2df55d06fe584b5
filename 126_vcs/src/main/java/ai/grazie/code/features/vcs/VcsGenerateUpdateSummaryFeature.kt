/*
 * Turns the commits in a git range into a streamed summary. The log provider's commits are reduced
 * to their exported metadata and wrapped in a task call, the task service runs that call, and each
 * streamed result is reduced to its text.
 */
package ai.grazie.code.features.vcs

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.vcs.model.GitLogProvider
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.library.v2.vcs.VcsGenerateUpdateSummaryTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

public class VcsGenerateUpdateSummaryFeature<Path>(
    private val logProvider: GitLogProvider<Path>,
    private val executor: SuspendableTasksService,
    private val tag: TaskTag? = null,
) : AiCodeFeature {
    public suspend fun generate(
        range: Pair<String, String>,
        repositoryRoot: Path,
    ): Flow<String> {
        val gitCommits = logProvider.log(range, repositoryRoot)
        // A null log becomes an empty list, so the task still runs, just with no commits.
        val vcsCommits = gitCommits.orEmpty().map { it.meta.toExport() }
        // With a tag, the task name is tagged and the commits parameter is added by hand; without
        // one, the task's default call is used.
        val call = tag?.let { tag ->
            TaskCall(
                VcsGenerateUpdateSummaryTask.name.tag(tag),
                TaskParameters.build {
                    add(VcsGenerateUpdateSummaryTask.Schema.commits, vcsCommits)
                },
            )
        } ?: VcsGenerateUpdateSummaryTask.default(vcsCommits)
        return executor.execute(call).map { it.content }
    }
}
