/*
 * Writes a match's reason string as plain text into an XML builder, and MatchContent puts it
 * inside the reason tag.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.xml.XmlContentBuilder

internal class ReasonContent(private val match: FindMicroAgentTool.Result.Match) : (XmlContentBuilder) -> Unit {
    override fun invoke(builder: XmlContentBuilder) {
        with(builder) {
            +match.reason
        }
    }
}
