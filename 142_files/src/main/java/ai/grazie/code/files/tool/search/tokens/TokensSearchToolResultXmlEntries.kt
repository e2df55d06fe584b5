/*
 * Writes each search-result entry into an XmlContentBuilder through the shared entry extension; an
 * empty result writes nothing.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.prompt.xml.XmlContentBuilder
import ai.grazie.code.files.tool.utils.entry

internal class TokensSearchToolResultXmlEntries(private val result: TokensSearchTool.Result) : (XmlContentBuilder) -> Unit {
    override fun invoke(body: XmlContentBuilder) {
        for (entry in result.entries) {
            body.entry(entry)
        }
    }
}
