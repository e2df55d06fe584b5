package ai.grazie.gen.tasks.text.webSearch

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.Default
import kotlinx.serialization.Serializable

/** A web search for [query], finding [maxResults] pages at most. */
@Serializable
public data class WebSearchTaskParams(val query: String, val maxResults: Int)

/** The web search task; it answers with a JSON `WebSearchTaskResult`. */
public object WebSearchTaskDescriptor {
    public val name: TaskName = TaskName("web-search")

    public val input: TaskParameters.Key<WebSearchTaskParams> = TaskParameters.Key("input", WebSearchTaskParams.serializer())

    public fun createCallData(input: WebSearchTaskParams): TaskCall =
        TaskCall(name tag Default.tag, TaskParameters.build { add(this@WebSearchTaskDescriptor.input, input) })
}
