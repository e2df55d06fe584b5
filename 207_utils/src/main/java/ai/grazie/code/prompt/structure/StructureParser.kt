package ai.grazie.code.prompt.structure

import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.params.LLMParams

/**
 * Parses LLM answers into structures; an answer that does not parse is handed to [model] once
 * to be rewritten in the structure.
 */
public class StructureParser(
    private val executor: CodePromptExecutor,
    private val model: LLModel = JetBrainsAIModels.OpenAI.GPT4oMini,
) {
    public suspend fun <T> parse(data: StructuredData<T>, text: String): T = try {
        data.parse(text)
    } catch (e: Exception) {
        data.parse(executor.execute(fixPrompt(data, text, e)))
    }

    private fun <T> fixPrompt(data: StructuredData<T>, text: String, error: Exception) =
        prompt(model, "structure-fixing", LLMParams(temperature = 0.0, schema = data.schema)) {
            system {
                +"You rewrite text so that it follows the ${data.id} format exactly. Answer with the rewritten text only."
                data.definition(this)
            }
            user {
                markdown {
                    h3("Text")
                    codeblock(text)
                    h3("Parsing error")
                    +(error.message ?: error.toString())
                }
            }
        }
}

/** An answer in a structure: the parsed [structure] and the [raw] text it came from. */
public data class StructuredResponse<T>(val structure: T, val raw: String)

/** Executes [prompt] asking for [structure] and parses the answer, mending it through [fixingModel] when needed. */
public suspend fun <T> CodePromptExecutor.executeStructured(
    prompt: Prompt,
    structure: StructuredData<T>,
    fixingModel: LLModel = JetBrainsAIModels.OpenAI.GPT4oMini,
): StructuredResponse<T> {
    val raw = execute(prompt.withParams(prompt.params.copy(schema = structure.schema)))
    return StructuredResponse(StructureParser(this, fixingModel).parse(structure, raw), raw)
}
