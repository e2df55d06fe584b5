/*
 * Writes the move result as two XML tags, source first and then target, each holding its value
 * through entry. MoveToolResultSourceEntry and MoveToolResultTargetEntry write the same values
 * untagged.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.prompt.xml.XmlContentBuilder
import ai.grazie.code.files.tool.utils.entry

private class MoveToolResultTags(private val result: MoveTool.Result): (XmlContentBuilder) -> Unit {
    override fun invoke(builder: XmlContentBuilder) {
        with(builder) {
            tag("source") {
                entry(result.source)
            }

            tag("target") {
                entry(result.target)
            }
        }
    }
}
