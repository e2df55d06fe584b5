/*
 * Describes two version-control tasks, each as a task name, a schema of typed parameter keys and a
 * default builder. Each builder tags the task name with the default tag and puts its arguments
 * under the schema's keys, so a commit-message call carries "diff" and "text" and an
 * update-summary call carries "commits".
 */
package ai.grazie.model.task.library.v2.vcs

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.Default
import ai.grazie.model.task.library.vcs.VcsCommitMeta
import kotlinx.serialization.builtins.ListSerializer

/** Writes a commit message for a [diff][Schema.diff], continuing a started [text][Schema.text]. */
public object VcsGenerateCommitMessageTask {
    public val name: TaskName = TaskName("vcs-generate-commit-message")

    public object Schema {
        public val diff: TaskParameters.Key<String> = TaskParameters.Key.string("diff")
        public val text: TaskParameters.Key<String> = TaskParameters.Key.string("text")
    }

    public fun default(diff: String, text: String): TaskCall = TaskCall(name tag Default.tag, TaskParameters.build {
        add(Schema.diff, diff)
        add(Schema.text, text)
    })
}

/** Sums up what a range of [commits][Schema.commits] changed. */
public object VcsGenerateUpdateSummaryTask {
    public val name: TaskName = TaskName("vcs-generate-update-summary")

    public object Schema {
        // The list is serialized one element at a time with the commit serializer, so each commit
        // goes out with its subject, body, author and timestamp.
        public val commits: TaskParameters.Key<List<VcsCommitMeta>> = TaskParameters.Key("commits", ListSerializer(VcsCommitMeta.serializer()))
    }

    public fun default(commits: List<VcsCommitMeta>): TaskCall = TaskCall(name tag Default.tag, TaskParameters.build {
        add(Schema.commits, commits)
    })
}
