/*
 * XML rendering of a match that writes only its entry and leaves out the reason.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.xml.XmlContentBuilder
import ai.grazie.code.files.tool.utils.entry

internal class XmlMatchLambda(private val match: FindMicroAgentTool.Result.Match) : Function1<XmlContentBuilder, Unit> by (fun XmlContentBuilder.() {
    entry(match.entry)
})
