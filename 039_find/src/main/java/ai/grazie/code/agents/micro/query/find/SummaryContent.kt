/*
 * Writes the result's summary string as plain text into an XML builder, and ResultContent places
 * it inside the summary tag.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.xml.XmlContentBuilder

internal class SummaryContent(private val result: FindMicroAgentTool.Result) : (XmlContentBuilder) -> Unit {
    override fun invoke(builder: XmlContentBuilder) {
        with(builder) {
            +result.summary
        }
    }
}
