package ai.grazie.code.agents.micro.dod

import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.structure.StructuredData
import ai.grazie.code.prompt.structure.json.JsonStructuredData
import ai.grazie.code.prompt.structure.json.LLMDescription
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a code task is done: the criteria of the task itself and the health criteria of the code
 * base after the change. [toString] writes it as Markdown for the agents that act on it.
 */
@Serializable
@SerialName("DefinitionOfDone")
@LLMDescription("The Definition of Done of a code task: the criteria that tell when it is complete.")
public data class DefinitionOfDone(
    @LLMDescription("Clear, specific and measurable criteria that the changed code must meet to complete the task.")
    val taskCriteria: List<String>,
    @LLMDescription("Criteria that keep the project healthy after the change: compilation, linting, tests.")
    val healthCriteria: List<String>,
) {
    override fun toString(): String = markdown {
        h2("DEFINITION OF DONE")
        h3("Task criteria")
        bulleted { taskCriteria.forEach { item(it) } }
        h3("Health criteria")
        bulleted { healthCriteria.forEach { item(it) } }
    }

    public companion object {
        public val structure: StructuredData<DefinitionOfDone> =
            JsonStructuredData.createJsonStructure<DefinitionOfDone>(id = "definition-of-done")
    }
}
