/*
 * Asks a language model to turn a described change into structured file patches, then parses its
 * reply. The generate method builds the prompt. Its system text is the patch format definition.
 * Its user text is the original content, the change request as a quote, and each supporting chunk
 * wrapped in numbered tags. The collection schema is passed as a request parameter. The reply is
 * logged, parsed into a FilePatch.Collection and returned.
 */
package ai.grazie.code.features.rewrite.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams

class GeneratePatchesForTextFeature(private val executor: CodePromptExecutor) : AiCodeFeature {
    companion object {
        private val logger = LoggerFactory.create(GeneratePatchesForTextFeature::class)
    }

    suspend fun generate(
        content: String,
        change: String,
        contents: List<String>
    ): FilePatch.Collection {
        val prompt = prompt(
            JetBrainsAIModels.OpenAI.GPT4o,
            id = "code-engine-generate-patches",
            params = LLMParams(schema = FilePatch.Collection.structure.schema)
        ) {
            system {
                +"You are a precise code editor. Your task is to generate patches for the given file content according to the required change."
                +"Provide the patches in format ${FilePatch.Collection.structure.id}."
                br()
                FilePatch.Collection.structure.definition(this)
                newline()
            }
            user {
                markdown {
                    +"Original content:"
                    codeblock(content)

                    +"Generate patches for the following required change:"
                    blockquote(change)

                    +"Here is the contents for the change:"
                    // Each chunk is wrapped in tags named by its zero-based index, so chunks stay
                    // apart in the message. For example, the second chunk appears between <1> and
                    // </1>.
                    contents.forEachIndexed { index, chunk ->
                        +"<${index}>"
                        +chunk
                        +"</${index}>"
                    }
                }
            }
        }

        logger.info { "Generating patches" }
        val response = executor.execute(prompt)
        logger.info { "Generated patches response: $response" }
        // Parsing uses the same structure whose schema and definition went into the prompt, so the
        // expected reply shape matches what the model was shown. Handling of a malformed reply
        // depends on parse.
        val result = FilePatch.Collection.structure.parse(response)
        logger.info { "Parsed patches: $result" }
        return result
    }
}
