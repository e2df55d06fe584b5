/*
 * Sets the search markdown as the system message of the prompt being built.
 */
package ai.grazie.code.agents.micro.query.find

import ai.jetbrains.code.prompt.dsl.PromptBuilder

internal class SearchSystemPrompt : (PromptBuilder) -> Unit {

    override fun invoke(promptBuilder: PromptBuilder) {
        promptBuilder.system(SearchSystemMarkdown())
    }
}
