/*
 * Builds the search step's system instructions as one markdown text, then hands it to the given
 * TextContentBuilder. The text covers the assistant's role, a bulleted list taken from
 * SearchSystemBullets, when to stop searching and how results must be laid out.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.jetbrains.code.prompt.text.TextContentBuilder

internal class SearchSystemMarkdown : (TextContentBuilder) -> Unit {

    override fun invoke(markdownBuilder: TextContentBuilder) {
        markdownBuilder.text(MarkdownContentBuilder().apply {
            +"You are an AI assistant specializing in code search execution."
            +"Your task is to execute the provided search plan to find files, code snippets, or directories that match the user's intent."

            // The newline() calls start each instruction on its own line in the built markdown.
            newline()
            +"Prioritize accuracy and relevance in your search results."

            bulleted(SearchSystemBullets)

            newline()
            +"On each step of the plan decide, whether it is still meaningful to continue searching or you already have enough information to return the results."

            newline()
            +"Provide results in a structured form, clearly indicate absolute path to match and the reason for its selection."
        }.build())
    }
}
