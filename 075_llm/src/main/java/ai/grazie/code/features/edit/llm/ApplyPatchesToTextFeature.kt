/*
 * Asks a language model to apply a list of FilePatch edits to a file's text, and returns the
 * model's reply as the new file content. rewrite builds one prompt. Its system part describes the
 * patch format and the rewriting rules. Its user part carries the file in a code block, followed
 * by each patch printed as JSON in list order. The prompt is then handed to the injected executor.
 */
package ai.grazie.code.features.edit.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.edit.patch.FilePatch
import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.grazie.code.prompt.structure.json.JsonStructureLanguage
import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams

internal class ApplyPatchesToTextFeature(private val executor: CodePromptExecutor) : AiCodeFeature {

    /**
     * Prints each patch as pretty JSON for the user message; one instance serves every rewrite
     * call.
     */
    private val structureLanguage = JsonStructureLanguage()

    /**
     * Suspends until the executor replies. An empty changes list still sends a request, with the
     * file and the heading but no patches.
     */
    suspend fun rewrite(content: String, changes: List<FilePatch>): String {
        logger.info { "Applying patches $changes to file" }

        val prompt = prompt(
            model = JetBrainsAIModels.OpenAI.GPT4_1,
            id = "code-engine-rewrite-file",
            params = LLMParams(),
        ) {
            system {
                +"You are a precise code rewriter. Your task is to modify the given file content exactly according to the specified patches."
                +"You will be provided with collections of patches to apply in format ${FilePatch.Collection.structure.id}."
                br()
                // Inserts the collection's format definition between the two breaks, so the model
                // sees the same structure the patches are printed in.
                FilePatch.Collection.structure.definition(this)
                br()
                +"Follow these guidelines:"
                +"- Apply every patch exactly as described."
                +"- Work only on complete lines; ensure that any modification maintains the original whitespace and indentation."
                +"- Do not include any extra text, formatting, or inline comments in your output; provide the modified file content as plain text only."
                +"- If you determine that the changes cannot be made accurately, return the original file content unmodified."
                newline()
                +"The output MUST BE the rewritten file without any formatting or comments, with all the patches applied."
            }

            user {
                val builder = MarkdownContentBuilder()

                builder.unaryPlus("The file content is as follows:")
                builder.codeblock(content)
                builder.br()
                builder.unaryPlus("Apply the following changes in order:")
                // Patches are appended in list order to match the "in order" instruction, so
                // callers must order changes as they should be applied.
                for (change in changes) {
                    builder.unaryPlus(structureLanguage.pretty(change, FilePatch.serializer()))
                }

                text(builder.build())
            }
        }

        // The reply is passed back as is and becomes the rewritten file text; nothing here parses
        // or checks it.
        val modified = executor.execute(prompt)

        return modified
    }

    companion object {
        private val logger = LoggerFactory.create("ai.grazie.code.features.rewrite.llm.${ApplyPatchesToTextFeature::class.simpleName}")
    }
}
