/*
 * Builds a two-part prompt that asks a model to write a Definition of Done for a task, sends it
 * through the injected executor with a fixed model, and returns the text of the final reply. The
 * system part holds the fixed guidelines and output format, while the user part wraps the caller's
 * query and brief in markdown blockquotes. Each request is logged once, before the prompt is
 * built.
 */
package ai.grazie.code.features.dod

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Keeps no state beside the executor, so each call to execute builds its prompt from scratch.
 */
class DODFeature(
    private val executor: PromptExecutor,
) : AiCodeFeature {

    /**
     * Query and brief are placed into the prompt verbatim, with no trimming or checks, so empty
     * strings still yield an empty blockquote under their heading.
     */
    suspend fun execute(
        query: String,
        brief: String,
    ): String {
        // Writes the whole query text to the log at info level.
        logger.info { "Definition of Done request sent for query: $query" }
        val prompt = prompt("dod-agent") {
            system {
                +("You are a Definition of Done (DoD) assistant who needs to generate a Definition of Done for the provided query.")
                // Blank lines divide the system message into its headed sections: inputs,
                // guidelines, principles and output format.
                newline()
                +("USER INPUTS:")
                +("- Query: A task or problem description that requires a Definition of Done.")
                +("- Brief: Detailed context and information about the task.")
                newline()
                +("DEFINITION OF DONE GUIDELINES:")
                +("1. UNDERSTAND THE TASK:")
                +("   - Carefully analyze the query and brief to identify the core requirements.")
                +("   - Determine the scope and boundaries of the task.")
                +("2. IDENTIFY COMPLETION CRITERIA:")
                +("   - Define clear, specific, and measurable criteria that indicate when the task is complete.")
                +("   - Include functional requirements that must be satisfied.")
                +("   - Include non-functional requirements like performance, security, and usability.")
                +("3. CONSIDER QUALITY STANDARDS:")
                +("   - Specify code quality standards that must be met.")
                +("   - Include testing requirements (compilation, unit tests, integration tests, etc.).")
                +("   - Consider documentation requirements.")
                +("4. DEFINE ACCEPTANCE CRITERIA:")
                +("   - Specify how the solution will be validated.")
                newline()
                +("KEY PRINCIPLES:")
                +("- **Clarity:** Express criteria in clear, unambiguous language.")
                +("- **Completeness:** Ensure all aspects of the task are covered.")
                +("- **Measurability:** Define criteria that can be objectively verified.")
                +("- **Relevance:** Focus on criteria directly related to the task.")
                +("- **Achievability:** Ensure criteria are realistic given the context.")
                newline()
                +("OUTPUT FORMAT:")
                +("- **Definition of Done:** A comprehensive list of criteria that define when the task is complete.")
                +("- **Rationale:** Brief explanations for why certain criteria are included.")
                +("- **Verification Methods:** How each criterion can be verified or tested.")
                newline()
            }
            user {
                markdown {
                    +("Your task is to generate a Definition of Done for the following task based on the provided query and brief.")
                    newline()
                    +("Query:")
                    // Quoting the caller's text keeps it visually separate from the instruction
                    // sentence above it.
                    blockquote(query)
                    newline()
                    +("Brief:")
                    blockquote(brief)
                }
            }
        }
        // The model is hard-coded here, and callers cannot choose another.
        val model = JetBrainsAIModels.OpenAI.o3Mini
        val results = executor.execute(prompt, model, emptyList())
        // Only the last returned message is used, and any earlier ones are dropped; if the
        // executor returns an empty list, last() throws NoSuchElementException.
        val result = results.last().content
        return result
    }


    companion object {
        /**
         * KotlinLogging.logger with an empty lambda names the logger after the enclosing class.
         */
        private val logger: KLogger = KotlinLogging.logger {}
    }
}
