/*
 * Renders one find match as an entry tag followed by a reason tag, filled by EntryContent and
 * ReasonContent, and ResultContent calls it inside each match tag.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.xml.XmlContentBuilder

internal class MatchContent(private val match: FindMicroAgentTool.Result.Match) : (XmlContentBuilder) -> Unit {
    override fun invoke(builder: XmlContentBuilder) {
        with(builder) {
            tag("entry") {
                EntryContent(match)(this)
            }

            tag("reason") {
                ReasonContent(match)(this)
            }
        }
    }
}
