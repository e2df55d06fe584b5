/*
 * Writes one match's entry into an XML builder through the imported entry helper, and MatchContent
 * places this output inside an entry tag.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.prompt.xml.XmlContentBuilder

internal class EntryContent(private val match: FindMicroAgentTool.Result.Match) : (XmlContentBuilder) -> Unit {
    override fun invoke(builder: XmlContentBuilder) {
        with(builder) {
            entry(match.entry)
        }
    }
}
