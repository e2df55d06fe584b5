package ai.grazie.code.files.tool.write

import ai.grazie.code.prompt.xml.XmlContentBuilder
import ai.grazie.code.files.tool.utils.entry

/**
 * Writes the entry of a write result into an XML tag.
 */
internal class ResultEntryWriter(
    private val result: WriteFileTool.Result,
) : (XmlContentBuilder) -> Unit {
    /**
     * As a function type, an instance can be passed directly wherever an XmlContentBuilder lambda
     * is expected.
     */
    override fun invoke(builder: XmlContentBuilder) {
        builder.entry(result.entry)
    }
}
