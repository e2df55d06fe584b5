/*
 * Renders every result entry as XML, sorted by path, using the result's render extension within
 * its scope.
 */
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.prompt.xml.XmlContentBuilder

private class RegexSearchToolXmlEntries(private val result: RegexSearchTool.Result) : (XmlContentBuilder) -> Unit by { tag ->
    result.entries
        .sortedWith(compareBy { it.path })
        .forEach { with(result) { tag.render(it) } }
}
