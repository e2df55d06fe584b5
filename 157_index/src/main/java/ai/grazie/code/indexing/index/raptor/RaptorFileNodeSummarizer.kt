package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.provider.GrazieLLMEmbeddingProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import java.nio.file.Path
import kotlin.io.path.relativeTo
import kotlin.text.Charsets

internal class RaptorFileNodeSummarizer(
    /**
     * File nodes that have already been summarized, keyed by file path
     */
    private val filesCached: MutableMap<String, RaptorNode>,
    private val file: String,
    private val chunks: List<IndexableEntity>,
    private val bottomUp: RaptorFirstPassBottomUp,
    private val scope: CoroutineScope,
) {
    /**
     * Summarizes the specified file using one of two strategies:
     * 1) **Summarize entire file** if token count is within limit
     * 2) **Summarize chunks and combine** if file exceeds token limit
     *
     * The second strategy includes caching chunk summaries to avoid redundant processing.
     *
     * @return a [RaptorNode] representing the file summary, or null if summarization failed
     */
    suspend fun summarize(): RaptorNode? {
        // Only reads the cache. This method never writes to filesCached, so callers must store the
        // returned node to get a hit next time.
        filesCached[file]?.let {
            // File summary has already been cached
            // Use it as is
            return@summarize it
        }

        // The size check uses the joined chunk contents, not the file bytes read in the whole-file
        // branch.
        val chunksContent = chunks.joinToString("\n\n") { it.content }
        val relativePath = Path.of(file).relativeTo(bottomUp.projectDir).toString()

        // The comparison is strict, so text exactly at the limit is still summarized as a whole.
        if (GrazieLLMEmbeddingProvider.countTokensMax(chunksContent) > bottomUp.config.summarizationLimitInTokens) {
            // File is too big to be summarized as a whole
            // Obtain chunks' summaries and merge them into summarized file

            // First, give a try to retrieve cached chunks
            val cachedChunks = bottomUp.loadNodes(chunks.map {
                RaptorNodePath.chunk(
                    it.id.sourcePosition.relativePath,
                    it.id.sourcePosition.startOffset,
                    it.id.sourcePosition.endOffset
                )
            })

            // Summarize chunks that have not been cached
            val cachedPaths = cachedChunks.map { it.path }.toSet()
            // Only chunks with no loaded node go to the model. Loaded ones are reused.
            val summarizedChunks = chunks.filterNot {
                cachedPaths.contains(
                    RaptorNodePath.chunk(
                        it.id.sourcePosition.relativePath,
                        it.id.sourcePosition.startOffset,
                        it.id.sourcePosition.endOffset
                    )
                )
            }.map {
                // Each uncached chunk is summarized concurrently in the given scope. awaitAll
                // rethrows the first failure.
                scope.async {
                    summarizeChunk(it, bottomUp)
                }
            }.awaitAll()

            // Keep the successful summaries and store them
            val nonCached = summarizedChunks
                .filter { it.second != null }
                .map { (chunk, summary) ->
                    RaptorNode.chunk(
                        chunk.id.sourcePosition.relativePath,
                        chunk.id.sourcePosition.startOffset,
                        chunk.id.sourcePosition.endOffset,
                        summary!!
                    )
                }
            // Chunks with a null summary are neither stored nor combined, so the file summary can
            // leave part of the file out.
            bottomUp.storeNodes(nonCached)

            // Combine chunks into a single summarized text
            val summarizedChunksCombined = (cachedChunks + nonCached).joinToString("\n\n") {
                it.summary
            }

            return bottomUp.summarizeFileWithChunks(file, summarizedChunksCombined)?.let {
                // Wrap it into node
                RaptorNode.file(
                    relativePath,
                    it,
                )
            }
        } else {
            // Can summarize whole file
            val wholeFile = String(bottomUp.fileReadProvider.read(Path.of(file)), Charsets.UTF_8)
            // A null summary makes this method return null.
            val summarized = bottomUp.summarizeFileAsWhole(relativePath, wholeFile)
            return summarized?.let {
                RaptorNode.file(
                    relativePath,
                    it
                )
            }
        }
    }
}
