package ai.grazie.code.features.repomap.completion.context.path

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.charsByPath
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The other files of the workspace, most important first for the names on the line before the offset: the repo map
 * (from [getRepoMap], asked for on the first request) ranks its files by PageRank personalised towards those names.
 */
class SimilarPlacesByRepomapPathCollector<Path : Any, Reference>(
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val getRepoMap: () -> RepoMap<Path, Reference>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val configuration: PathCollector.Configuration = PathCollector.Configuration(),
) : PathCollector<Path> {
    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flow {
        val text = documentProvider.charsByPath(path) ?: return@flow
        val scores = getRepoMap().getScores(identifiersBefore(text, offset))
        scores.keys
            .filter { it != path && !workspaceProvider.isExcluded(it) && fileSystemProviderRead.size(it) <= configuration.fileSizeLimit }
            .forEach { emit(ContextPath(it, "SimilarPlacesByRepomap")) }
    }
}

private val identifier = Regex("[A-Za-z_][A-Za-z0-9_]*")

/** The names on the line of [offset], up to it. */
internal fun identifiersBefore(text: CharSequence, offset: Int): Set<String> {
    val end = offset.coerceIn(0, text.length)
    val lineStart = text.lastIndexOf('\n', end - 1) + 1
    return identifier.findAll(text.subSequence(lineStart, end)).map { it.value }.toSet()
}
