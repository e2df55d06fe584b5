package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.toList

class JVMFileSearchProvider<Path>(
    select: FileSystemProvider.Select<Path>,
    roots: List<Path>,
    fileTraversalLimit: Int,
    traversalFilter: TraversalFilter<Path>,
) : abstractFileSearchProvider<Path, Sequence<FileAccessor<Path>>>(select, roots, fileTraversalLimit, traversalFilter) where Path : Any {
    companion object {
        suspend operator fun <Path : Any> invoke(
            select: FileSystemProvider.Select<Path>,
            workspaceProvider: WorkspaceProvider<Path>,
            preFilterLimit: Int
        ): JVMFileSearchProvider<Path> = coroutineScope {
            // Collects the whole roots flow before building, so the provider gets a fixed root
            // list and construction waits until that flow completes.
            val roots = workspaceProvider.workspaceRoots().toList()
            val filter = object : TraversalFilter<Path> {
                override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean {
                    // Asks the workspace on every call, so exclusions are checked at traversal
                    // time rather than fixed when the provider is built.
                    return !workspaceProvider.isExcluded(path)
                }
            }

            // preFilterLimit becomes fileTraversalLimit.
            JVMFileSearchProvider(select, roots, preFilterLimit, filter)
        }
    }
}
