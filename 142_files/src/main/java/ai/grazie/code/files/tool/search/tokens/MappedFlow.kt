/*
 * Wraps a flow of content matches as a flow of File entries. Nothing runs until collect, which
 * passes each source match through a new MappedCollector sharing the same tool and args.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.files.model.search.content.ContentSearchProvider.ContentMatch
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool.Args
import ai.grazie.code.files.tool.utils.FileSystemEntry.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class MappedFlow<Path>(
    private val sourceFlow: Flow<ContentMatch<Path>>,
    private val tool: TokensSearchTool<Path>,
    private val args: Args
) : Flow<File> {

    override suspend fun collect(collector: FlowCollector<File>) {
        sourceFlow.collect(
            MappedCollector(collector, tool, args)
        )
    }
}
