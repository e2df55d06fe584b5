/*
 * Writes only the move result's source into an XmlContentBuilder through entry, with no wrapping
 * tag around it.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.prompt.xml.XmlContentBuilder
import ai.grazie.code.files.tool.utils.entry

private class MoveToolResultSourceEntry(private val result: MoveTool.Result): (XmlContentBuilder) -> Unit {
    override fun invoke(builder: XmlContentBuilder) {
        builder.entry(result.source)
    }
}
