/*
 * Asks a language model to turn a free-text change request into a structured FilePatch.Collection
 * for a given file's content. generate builds a prompt whose parameters carry the collection's
 * schema. Its system text embeds the format definition plus rules for line-complete Replace,
 * Delete and Rewrite patches. The user part holds the file in a code block and the request as a
 * quote. The reply is logged, parsed into the collection type and returned.
 */
package ai.grazie.code.features.edit.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.edit.patch.FilePatch
import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.params.LLMParams

internal class GeneratePatchesForTextFeature(private val executor: CodePromptExecutor) : AiCodeFeature {
    /**
     * Returns whatever the parser builds from the reply; the prompt asks for an empty response
     * when no change is needed, and how that parses depends on FilePatch.Collection.structure.
     */
    suspend fun generate(content: String, change: String): FilePatch.Collection {
        // Unlike the rewrite prompt, this request passes the collection schema in LLMParams, since
        // the reply is parsed as that structure below.
        val prompt = prompt(
            model = JetBrainsAIModels.OpenAI.GPT4_1,
            id = "code-engine-generate-patches",
            params = LLMParams(
                schema = FilePatch.Collection.structure.schema,
            ),
        ) {
            system {
                +"You are a code rewriter specialized in generating precise JSON-based patches. Your task is to analyze file content and generate valid patch instructions based on change descriptions."
                +"You will have to generate ${FilePatch.Collection.structure.id} format in response."
                br()
                // Emits the format definition into the system message, so the written rules and
                // the schema describe the same structure.
                FilePatch.Collection.structure.definition(this)
                br()
                +"Key responsibilities:"
                +"1. Analyze the source code and identify exact code segments that need modification"
                +"2. Choose the most appropriate patch type based on the change scope:"
                +"   - Replace: For modifying existing code segments. Contains both original and replacement content."
                +"   - Delete: For removing unnecessary code. Field replacement is empty, original contains the text to be removed."
                +"   - Rewrite: For complete file transformations. Field replacement contains new file content, original is empty."
                +"4. Return empty response if no changes are needed"
                // The rules below ask for whole lines with their indentation and trailing newline,
                // so each original can be found verbatim in the file text.
                br()
                +"CRITICAL: All patches must operate on complete lines only:"
                +"- Never include partial lines in patches"
                +"- Each replacement, original field must start and end with complete lines, if not empty"
                +"- Include all whitespace and indentation from the beginning of each line"
                +"- Always include the trailing newline for each line"
                +"- Do not include anything else than the patches, you MUST NOT return any comments, descriptions, or other non-patch text"
                br()
                +"Technical requirements for patches:"
                +"1. Content must be non-blank and under 10,000 characters"
                +"2. For Replace operations:"
                +"   - Original and replacement must be different"
                +"   - Must exactly match complete lines in existing code"
                +"4. For Delete operations:"
                +"   - Must contain exact complete lines to be removed"
                +"5. For Rewrite operations:"
                +"   - Must provide complete new file content"
                br()
                +"Best practices for patch generation:"
                +"- Prefer smaller, focused patches over large replacements"
                +"- Use Rewrite only for substantial structural changes"
                +"- Always verify line completeness in patches"
                +"- Ensure patches include proper indentation"
                +"- Match exact whitespace at line starts and ends"
                +"- Include all necessary context lines for reliable matching"
                br()
            }

            user {
                val builder = MarkdownContentBuilder()

                builder.unaryPlus("Original content:")
                builder.codeblock(content)
                builder.unaryPlus("Generate patches for the following required change:")
                // The change description is quoted apart from the code block, so the instruction
                // stays distinct from the file content.
                builder.blockquote(change)

                text(builder.build())
            }
        }

        logger.info { "Generating patches." }

        // The raw reply is logged before parsing, so it stays visible in the logs even when
        // parsing fails.
        val response = executor.execute(prompt)

        logger.info { "Generated patches: $response" }

        // Parses the reply with the same structure used in the prompt; nothing here catches a
        // parse failure, so it propagates out of generate.
        val patches = FilePatch.Collection.structure.parse<FilePatch.Collection>(response)

        logger.info { "Parsed patches: $patches" }

        return patches
    }

    companion object {
        /**
         * The logger uses a fixed name string rather than one derived from the class.
         */
        private val logger = LoggerFactory.create("ai.grazie.code.features.rewrite.llm.GeneratePatchesForTextFeature")
    }
}
