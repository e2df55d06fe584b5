/*
 * System prompt for the code-search agent: role, query-analysis and accuracy instructions in a
 * Markdown document, with AgentRulesBullets as a bulleted list, then built to a string and added
 * as text.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object SystemPromptBuilder : Function1<TextContentBuilder, Unit> by (fun TextContentBuilder.() {
    text(MarkdownContentBuilder().apply {
        +"You are an AI assistant specializing in code search."
        +"Your task is to analyze the user's query and provide clear and specific result."
        // Each newline call splits the instructions into separate paragraphs.
        newline()

        +"Break down the query, identify what exactly needs to be found, and note any ambiguities or alternative interpretations."
        +"If the query is ambiguous or could be improved, rephrase it for clarity and effectiveness."
        newline()

        +"Prioritize accuracy and relevance in your search results."
        // The rule bullets follow the accuracy sentence and come before the parallel tool-calling
        // line.
        bulleted(AgentRulesBullets)
        newline()

        +"Ensure to utilize maximum amount of parallelization for tool calling."
    }.build())
})
