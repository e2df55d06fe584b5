/*
 * Builds call data for the "web-search" task by serializing the parameters to JSON, requiring a
 * JSON object, and wrapping it under the task name.
 */
package ai.grazie.gen.tasks.text.webSearch

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.annotation.ExperimentalTask
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

@ExperimentalTask
public object WebSearchTaskDescriptor : TaskNameDescriptor {
    override val name: TaskName = TaskName("web-search")

    public fun createCallData(parameters: WebSearchTaskParams): TaskCallData {
        val json = Json.encodeToJsonElement(parameters)
        // If serialization yields anything but an object, check throws IllegalStateException and
        // no call data is built.
        check(json is JsonObject) { "Serialized `WebSearchTaskParams` is not a JsonObject" }

        return TaskCallData(name, json.asDataHolder())
    }
}
