/*
 * Renders a whole find result as XML: one summary tag from SummaryContent, then one match tag per
 * match, each filled by MatchContent.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.xml.XmlContentBuilder

internal class ResultContent(private val result: FindMicroAgentTool.Result) : (XmlContentBuilder) -> Unit {
    override fun invoke(builder: XmlContentBuilder) {
        with(builder) {
            tag("summary") {
                SummaryContent(result)(this)
            }

            // With no matches, only the summary tag is written.
            result.matches.forEach { match ->
                tag("match") {
                    MatchContent(match)(this)
                }
            }
        }
    }
}
