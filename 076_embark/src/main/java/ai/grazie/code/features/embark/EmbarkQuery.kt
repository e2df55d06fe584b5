package ai.grazie.code.features.embark

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.indexing.client.EmbarkSearchClient
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.ProductionIndices

/**
 * Semantic search in the index of the repository at [root]: the files under a path whose indexed chunks
 * best match a query, best first, each file once.
 */
public class EmbarkQuery<Path>(
    private val client: EmbarkSearchClient,
    private val root: Path,
    private val fs: FileSystemProvider.Select<Path>,
    private val indexAlias: IndexAlias = ProductionIndices.CodeBlocks,
) {
    public data class Result<Path>(val path: Path, val score: Double)

    /** At most [limit] files under [path]; none when [path] lies outside the repository. */
    public suspend fun search(path: Path, query: String, limit: Int): List<Result<Path>> {
        val under = fs.relativize(root, path) ?: return emptyList()
        return client.search(indexAlias, query, limit, under.ifEmpty { null }).results
            .map { it.result }
            .distinctBy { it.sourcePosition.relativePath }
            .map { Result(fs.fromRelativeString(root, it.sourcePosition.relativePath), it.score) }
    }
}
