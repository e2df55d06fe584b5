/*
 * Asks a language model to apply a list of file patches to a text and returns the model's reply as
 * the new text. The rewrite method builds one prompt with two parts. The system part describes the
 * patch format and the editing rules. The user part holds the current content in a code block,
 * then each patch as pretty-printed JSON, in list order. The executor sends the prompt, and its
 * string result is returned without being parsed or checked.
 */
package ai.grazie.code.features.rewrite.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.structure.json.JsonStructureLanguage
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams

class ApplyPatchesToTextFeature(private val executor: CodePromptExecutor) : AiCodeFeature {
    companion object {
        private val logger = LoggerFactory.create(ApplyPatchesToTextFeature::class)
    }

    /**
     * Nothing here confirms that the patches were applied. The prompt tells the model to return
     * the content unchanged if it cannot apply them accurately. An empty changes list still sends
     * the prompt, just with no patches after the heading.
     */
    suspend fun rewrite(content: String, changes: List<FilePatch>): String {
        logger.info { "Rewriting file content with patches: $changes" }

        // The original content is passed as speculation for the model output
        val prompt = prompt(
            JetBrainsAIModels.OpenAI.GPT4oMini,
            id = "code-engine-rewrite-file",
            params = LLMParams(speculation = content)
        ) {
            system {
                +"You are a precise code rewriter. Your task is to modify the given file content exactly according to the specified patches."
                +"You will be provided with collections of patches to apply in format ${FilePatch.Collection.structure.id}."
                br()
                // Writes the patch format definition into the system message, so the patch JSON in
                // the user message can be read against it.
                FilePatch.Collection.structure.definition(this)
                br()
                +"Follow these guidelines:"
                +"- Apply every patch exactly as described."
                +"- Work only on complete lines; ensure that any modification maintains the original whitespace and indentation."
                +"- Do not include any extra text, formatting, or inline comments in your output; provide the modified file content as plain text only."
                +"- If you determine that the changes cannot be made accurately, return the original file content unmodified."
                newline()
            }

            user {
                markdown {
                    +"The file content is as follows:"
                    codeblock(content)

                    +"Apply the following changes in order:"
                    // Patches are serialized one by one in list order, which is the order the
                    // prompt asks the model to apply them.
                    changes.forEach {
                        +JsonStructureLanguage().pretty(it, FilePatch.serializer())
                    }
                }
            }
        }

        return executor.execute(prompt)
    }

}
