/*
 * Renders a folder-creation result as XML by passing the result's entry to the directory helper on
 * the supplied XmlContentBuilder.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.prompt.xml.XmlContentBuilder
import ai.grazie.code.files.tool.utils.directory

private class CreateFolderResultXml(private val result: CreateFolderTool.Result) : XmlContentBuilder.() -> Unit {
    override fun invoke(builder: XmlContentBuilder) {
        builder.directory(result.entry)
    }
}
