/*
 * Ranks the file's siblings with a repo map built for this one request. The siblings and the file
 * are queued into a new RepoMap inside a coroutine scope. The code waits until all of them are
 * processed, asks which files matter for the file, and emits the siblings in that order.
 */
package ai.grazie.code.features.repomap.completion.context.path

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The other files of the file's directory, most important first: a [RepoMap] is built over the directory's files
 * (not larger than the configured limit) and ranked by PageRank personalised towards the file.
 */
class DirectoryRepomapPathCollector<Path : Any, Reference>(
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val referenceProvider: ReferenceProvider<Path, Reference>,
    private val resolveProvider: ResolveProvider<Path, Reference>,
    private val configuration: PathCollector.Configuration = PathCollector.Configuration(),
) : PathCollector<Path> {
    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flow {
        // A path with no parent yields an empty flow.
        val parent = fileSystemProviderSelect.parent(path) ?: return@flow
        // Subdirectories and files over the size limit are dropped here, so they are never
        // processed or emitted.
        val files = fileSystemProviderSelect.list(parent).filter {
            fileSystemProviderSelect.isFile(it) && fileSystemProviderRead.size(it) <= configuration.fileSizeLimit
        }
        // coroutineScope returns only after every job the repo map started in it has finished, so
        // no processing outlives this call.
        val ranked = coroutineScope {
            val repoMap = RepoMap(referenceProvider, resolveProvider, workspaceProvider, fileSystemProviderSelect, this)
            (files + path).distinct().forEach { repoMap.processFile(it) }
            // Ranking before this point would work on a partly built graph.
            repoMap.waitForRequestedFilesToBeProcessed()
            // Int.MAX_VALUE as the limit asks for every ranked file.
            repoMap.getImportantFilesFor(path, Int.MAX_VALUE)
        }
        // Only ranked paths among the listed siblings are emitted, in rank order.
        ranked.filter { it in files }.forEach { emit(ContextPath(it, "DirectoryRepomap")) }
    }
}
