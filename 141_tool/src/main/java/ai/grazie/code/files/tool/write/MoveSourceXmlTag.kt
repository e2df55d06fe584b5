/*
 * Puts the source entry of a MoveTool result into an XML builder through the shared entry helper.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.prompt.xml.XmlContentBuilder

internal class MoveSourceXmlTag(private val result: MoveTool.Result) : (XmlContentBuilder) -> Unit {
    override fun invoke(tag: XmlContentBuilder) {
        tag.entry(result.source)
    }
}
