/*
 * Asks a language model for a Definition of Done for a task query and its brief, and returns the
 * model's text reply unchanged. execute builds one prompt: a fixed system message with guidelines,
 * principles and required output sections, then a user message that quotes the query and brief. It
 * passes that prompt to the injected CodePromptExecutor. Apart from the shared logger, no state is
 * kept between calls, so calls need no set order.
 */
package ai.grazie.code.features.dod

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

class DODFeature(private val executor: CodePromptExecutor) : AiCodeFeature {
    companion object {
        private val logger = LoggerFactory.create(DODFeature::class)
    }

    /**
     * Suspends while the executor runs, so it must be called from a coroutine. Empty query or
     * brief strings are not checked and go into the prompt as they are.
     */
    suspend fun execute(query: String, brief: String): String {
        // Only the query is logged; the brief, which can be long, is left out of the log.
        logger.info { "Definition of Done request sent for query: $query" }

        // The model and the "dod-agent" name are fixed here, so every call goes to the same model
        // whatever the inputs.
        val prompt = prompt(JetBrainsAIModels.OpenAI.o3Mini, "dod-agent") {
            system {
                +"You are a Definition of Done (DoD) assistant who needs to generate a Definition of Done for the provided query."
                newline()
                +"USER INPUTS:"
                +"- Query: A task or problem description that requires a Definition of Done."
                +"- Brief: Detailed context and information about the task."
                newline()
                +"DEFINITION OF DONE GUIDELINES:"
                +"1. UNDERSTAND THE TASK:"
                +"   - Carefully analyze the query and brief to identify the core requirements."
                +"   - Determine the scope and boundaries of the task."
                +"2. IDENTIFY COMPLETION CRITERIA:"
                +"   - Define clear, specific, and measurable criteria that indicate when the task is complete."
                +"   - Include functional requirements that must be satisfied."
                +"   - Include non-functional requirements like performance, security, and usability."
                +"3. CONSIDER QUALITY STANDARDS:"
                +"   - Specify code quality standards that must be met."
                +"   - Include testing requirements (compilation, unit tests, integration tests, etc.)."
                +"   - Consider documentation requirements."
                +"4. DEFINE ACCEPTANCE CRITERIA:"
                +"   - Specify how the solution will be validated."
                newline()
                +"KEY PRINCIPLES:"
                +"- **Clarity:** Express criteria in clear, unambiguous language."
                +"- **Completeness:** Ensure all aspects of the task are covered."
                +"- **Measurability:** Define criteria that can be objectively verified."
                +"- **Relevance:** Focus on criteria directly related to the task."
                +"- **Achievability:** Ensure criteria are realistic given the context."
                newline()
                +"OUTPUT FORMAT:"
                +"- **Definition of Done:** A comprehensive list of criteria that define when the task is complete."
                +"- **Rationale:** Brief explanations for why certain criteria are included."
                +"- **Verification Methods:** How each criterion can be verified or tested."
                newline()
            }
            user {
                // Each input is placed in its own blockquote under a label, so the model can tell
                // the query from the brief.
                markdown {
                    +"Your task is to generate a Definition of Done for the following task based on the provided query and brief."
                    newline()
                    +"Query:"
                    blockquote(query)
                    newline()
                    +"Brief:"
                    blockquote(brief)
                }
            }
        }

        // The reply is returned without parsing or checks. Any exception from the executor reaches
        // the caller, because nothing here catches it.
        return executor.execute(prompt)
    }
}
