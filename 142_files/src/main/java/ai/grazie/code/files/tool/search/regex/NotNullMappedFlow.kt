package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.tool.utils.FileSystemEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that routes every source element through [NotNullCollector], emitting only mapped files. */
class NotNullMappedFlow(
    private val source: Flow<ContentSearchProvider.ContentMatch?>,
    private val tool: RegexSearchTool<*>
) : Flow<FileSystemEntry.File> {
    /**
     * A new NotNullCollector wraps the downstream collector on every collect call, so each
     * collection re-runs the source independently.
     */
    override suspend fun collect(collector: FlowCollector<FileSystemEntry.File>) =
        source.collect(NotNullCollector(collector, tool))
}
