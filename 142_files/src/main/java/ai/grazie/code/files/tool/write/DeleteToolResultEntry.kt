package ai.grazie.code.files.tool.write

import ai.grazie.code.prompt.xml.XmlContentBuilder
import ai.jetbrains.code.prompt.concepts.file.prompt.entry

/**
 * Emits only the result's entry, with no wrapping tag around it.
 */
private class DeleteToolResultEntry(private val result: DeleteTool.Result): (XmlContentBuilder) -> Unit {
    override fun invoke(builder: XmlContentBuilder) {
        builder.entry(result.entry)
    }
}
