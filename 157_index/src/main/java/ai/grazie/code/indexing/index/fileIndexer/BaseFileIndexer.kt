/*
 * Holds the per-file work that indexers share. extractEntities picks the entities of one file,
 * processFiles streams the entities of many files into a channel, and processEntities drains that
 * channel into processChunk in batches of BATCH_SIZE. The two channel methods act as producer and
 * consumer on the same channel, and processFiles does not close it. The caller must close the
 * channel so that the consumer's loop ends and its last partial batch is flushed. fileChunkingHook
 * sees each file's entities before they are sent.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.index.FileIndexer
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.utils.ExcludedPathsValidator
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.telemetry.TelemetryTracer
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.relativeTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * What every file indexer shares: turning files into the entities of the descriptor's index and handing
 * them on, in batches, with the cluster they belong to.
 */
abstract class BaseFileIndexer<P : Any>(
    protected val indexDescriptor: IndexDescriptor,
    protected val entityProviders: List<IndexableEntityProvider<*, Path>>,
    protected val indexableFileProvider: IndexableFileProvider<Path>,
    protected val fileSystemProvider: EmbFileSystemProvider<Path>,
    protected val indexingStats: IndexingStats?,
    protected val optimizationMode: OptimizationMode,
    protected val tracer: TelemetryTracer,
    protected val fileChunkingHook: suspend (Path, List<IndexableEntity>) -> Unit,
    protected val processChunk: suspend (FileCluster, List<IndexableEntity>) -> Unit,
) : FileIndexer<P> {
    protected val idxLabel: String get() = indexDescriptor.scope.value

    /**
     * These contexts are offered to subclasses; no code here switches to them.
     */
    protected val indexingContext: CoroutineContext = Dispatchers.Default
    protected val filesIterationContext: CoroutineContext = Dispatchers.IO

    /**
     * The entities of [file] for the descriptor's index: its file name for the file-name index, else those
     * of the first provider of that index that applies to the file. A failing provider yields none.
     */
    protected suspend fun extractEntities(file: Path, basePath: Path): List<IndexableEntity> {
        val scope = indexDescriptor.scope
        // The file-name index needs no provider: every file yields exactly one entity naming it.
        if (scope == IndexScope.FILENAMES) {
            return listOf(indexableFileProvider.extractIndexableFile(ai.grazie.code.indexing.types.JVMNamedFile(file), basePath))
        }
        // For the hybrid code-blocks scope, providers registered for plain CODE_BLOCKS also match.
        // A file that no provider matches returns an empty list without calling the hook.
        val provider = entityProviders.firstOrNull {
            (it.indexId == scope || scope == IndexScope.CODE_BLOCKS_HYBRID && it.indexId == IndexScope.CODE_BLOCKS) && it.isApplicable(file)
        } ?: return emptyList()
        val entities = try {
            provider.extractEntities(basePath, file)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "[$idxLabel] Failed to extract entities from $file" }
            emptyList()
        }
        // The hook also runs after a failed extraction, in which case it receives the empty list.
        fileChunkingHook(file, entities)
        return entities
    }

    /** Sends the entities of every file that is not excluded. */
    protected suspend fun processFiles(
        files: List<NamedFile<Path>>,
        excludedPathsValidator: ExcludedPathsValidator,
        basePath: Path,
        entityChannel: SendChannel<IndexableEntity>,
    ) {
        for (file in files) {
            // Excluded files are skipped before any provider runs on them.
            if (excludedPathsValidator.isExcludedFile(file.path)) continue
            extractEntities(file.path, basePath).forEach { entityChannel.send(it) }
        }
    }

    /** Hands the received entities on in batches, noting the files they came from. */
    protected suspend fun processEntities(
        cluster: FileCluster,
        entityChannel: ReceiveChannel<IndexableEntity>,
        snapshot: Snapshot,
        uniqueFilePaths: MutableSet<String>,
    ) {
        val batch = mutableListOf<IndexableEntity>()
        for (entity in entityChannel) {
            batch.add(entity)
            // Files are counted by the relative path of each entity's position, so a file that
            // yields no entities is never counted.
            uniqueFilePaths.add(entity.id.sourcePosition.relativePath)
            if (batch.size >= BATCH_SIZE) {
                // A copy is passed because batch is cleared and reused right after. With
                // BATCH_SIZE 256, 600 entities go out as 256, 256 and a final 88.
                processChunk(cluster, batch.toList())
                batch.clear()
            }
        }
        if (batch.isNotEmpty()) processChunk(cluster, batch.toList())
        logger.debug { "[$idxLabel][${snapshot.repo}] Processed entities of ${uniqueFilePaths.size} files" }
    }

    /**
     * Backslashes become forward slashes, so a Windows-style src\a\B.kt becomes src/a/B.kt.
     */
    protected fun relativePath(file: Path, basePath: Path): String =
        file.relativeTo(basePath).toString().replace('\\', '/')

    companion object {
        private val logger = KotlinLogging.logger {}
        const val BATCH_SIZE = 256
    }
}
