/*
 * Puts the entry of a CreateFolderTool result into an XML builder through the shared directory
 * helper.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.files.tool.utils.directory
import ai.grazie.code.prompt.xml.XmlContentBuilder

internal class CreateFolderResultXmlTag(private val result: CreateFolderTool.Result) : (XmlContentBuilder) -> Unit {
    override fun invoke(tag: XmlContentBuilder) {
        tag.directory(result.entry)
    }
}
