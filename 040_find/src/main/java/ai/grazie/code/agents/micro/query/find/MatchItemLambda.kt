/*
 * Renders one match as Markdown: its file system entry, then the match's reason as plain text.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.grazie.code.files.tool.utils.entry

internal class MatchItemLambda(private val match: FindMicroAgentTool.Result.Match) : Function1<MarkdownContentBuilder, Unit> by (fun MarkdownContentBuilder.() {
    entry(match.entry)
    +match.reason
})
