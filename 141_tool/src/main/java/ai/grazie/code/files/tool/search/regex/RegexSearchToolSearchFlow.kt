/*
 * Turns upstream content matches into result files lazily, one File per item, so no work happens
 * until collect is called. For each item, the file's text is read once and its absolute path is
 * resolved. Each match is then paired with an excerpt cut from that text.
 */
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.text
import ai.grazie.code.files.tool.utils.excerpt

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class RegexSearchToolSearchFlow<Path : Any>(
    private val source: Flow<ContentSearchProvider.ContentMatch<Path>>,
    private val tool: RegexSearchTool<Path>,
) : Flow<RegexSearchTool.Result.File> {
    override suspend fun collect(collector: FlowCollector<RegexSearchTool.Result.File>) {
        source.collect { value ->
            // Collect excerpts & generate the result
            val content = tool.fs.text(value.file)
            val path = tool.fs.toAbsolutePathString(value.file)
            val matches = value.matches.map { RegexSearchTool.Result.File.Match(it, content.excerpt(it)) }
            // Emitting inside source.collect keeps the upstream order, and upstream waits until
            // the downstream collector has handled each file.
            collector.emit(RegexSearchTool.Result.File(path, matches))
        }
    }
}
