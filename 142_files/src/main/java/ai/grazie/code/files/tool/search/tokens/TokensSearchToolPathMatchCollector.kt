package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.utils.FileSystemEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Utility [FlowCollector] that receives objects of [StructureSearchProvider.PathMatch] type and emits [FileSystemEntry] objects
 * using the provided [collector].
 *
 * The passed object of [FlowCollector] type should accept [FileSystemEntry] objects.
 *
 * @throws ClassCastException If received objects aren't of [StructureSearchProvider.PathMatch] type.
 */
public class TokensSearchToolPathMatchCollector<T>(
    private val collector: FlowCollector<FileSystemEntry>,
    private val tool: TokensSearchTool
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // This cast is checked at run time, so any other element type throws here.
        val match = (value as StructureSearchProvider.PathMatch)

        // A path with no entry built from the tool's file system is skipped, so fewer entries than
        // matches can be emitted.
        val newEntry = match.path.let { FileSystemEntry.of(it, tool.fs) }
        if (newEntry != null) collector.emit(newEntry)
    }
}
