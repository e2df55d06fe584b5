/*
 * Writes the delete result's entry into an XmlContentBuilder through the shared entry helper, with
 * no wrapping tag.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.prompt.xml.XmlContentBuilder
import ai.grazie.code.files.tool.utils.entry

private class DeleteToolResultEntry(private val result: DeleteTool.Result): (XmlContentBuilder) -> Unit {
    override fun invoke(builder: XmlContentBuilder) {
        builder.entry(result.entry)
    }
}
