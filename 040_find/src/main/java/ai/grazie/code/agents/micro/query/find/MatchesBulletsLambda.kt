/*
 * Turns a result into list items, one per match in order, each rendered by MatchItemLambda.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal class MatchesBulletsLambda(private val result: FindMicroAgentTool.Result) : Function1<MarkdownContentBuilder.ListContext, Unit> by (fun MarkdownContentBuilder.ListContext.() {
    /**
     * An empty matches list adds no items.
     */
    for (match in result.matches) item(MatchItemLambda(match))
})
