package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.annotation.TestOnly
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.collector.ContextCollector
import ai.grazie.code.features.common.completion.context.collector.contexts
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.picker.pick
import ai.grazie.code.features.common.completion.context.scorer.ContextScorer
import ai.grazie.code.features.common.completion.context.scorer.PerItemContextScorer
import ai.grazie.code.features.common.completion.context.scorer.score
import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.charsByPath
import ai.grazie.code.files.model.toPosition
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

class ContextCollectionStrategy<Path>(
    val contextCollector: ContextCollector<Path>,
    val scorers: List<ContextScorer<Path>>,
    val pickers: List<ContextPicker<Path>>,

    val workspaceProvider: WorkspaceProvider<Path>,
    val documentProvider: DocumentProvider<Path, *>,
    val configuration: Configuration,
) {
    init {
        require(pickers.isNotEmpty()) { "At least one picker should be provided, otherwise no context will be collected" }
    }

    /**
     * Per-item scorers run only in the streaming stage, and the rest run once on the whole list.
     */
    private val batchScorers = scorers.filterNot { it is PerItemContextScorer<*> }
    private val perItemScorers = scorers.filterIsInstance<PerItemContextScorer<Path>>()
    private val cache = Cache(documentProvider)

    data class Configuration(
        val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
        val cache: Boolean = DEFAULT_CACHE
    ) {
        companion object {
            const val DEFAULT_CURRENT_FILE_LENGTH_LIMIT = 65536
            const val DEFAULT_CACHE = true

            @TestOnly
            val SOFT_TIMEOUT_IN_CORRECTNESS_TESTS = 500.milliseconds
        }
    }

    suspend fun collectContext(
        path: Path,
        offset: Int,
        preScoreLimit: Int,
        softTimeout: Duration
    ) : List<CollectedContext<Path>> {
        val request = CompletionRequest(path, offset, preScoreLimit, softTimeout)
        return if (configuration.cache) {
            cache.getOrPut(request) { doCollectContext(request) }
        } else {
            doCollectContext(request)
        }
    }

    private suspend fun doCollectContext(request: CompletionRequest<Path>): List<CollectedContext<Path>> {
        val charsByPath = documentProvider.charsByPath(request.path)
        // Files longer than the limit get no context, e.g. 65537 chars against the default 65536.
        // A missing document is not skipped.
        if (charsByPath != null && charsByPath.length > configuration.currentFileLengthLimit) {
            return emptyList()
        }
        val origin = ContextPath(request.path, "CurrentFile")

        // The order matters. take caps how many contexts reach per-item scoring, and
        // takeUntilTimeout then stops the stream. Batch scorers and pickers see only the list
        // gathered before that point.
        return contextCollector.contexts(request.path, request.offset).buffer()
            .filter { context -> workspaceProvider.contains(context.path) }
            .take(request.preScoreLimit)
            // Launching per-item scorers on each pre-collected context
            .score(perItemScorers, origin, request.offset)
            .takeUntilTimeout(request.softTimeout)
            .toList()
            // Launching all-item scorers
            .score(batchScorers, origin, request.offset)
            .pick(pickers)
    }

    private data class CompletionRequest<Path>(
        val path: Path,
        val offset: Int,
        val preScoreLimit: Int,
        val softTimeout: Duration
    )

    /**
     * Holds a single entry, so any request with a different key replaces it.
     */
    private class Cache<Path>(private val documentProvider: DocumentProvider<Path, *>) {
        private var lastKey: CacheKey<Path>? = null
        private var lastContext: List<CollectedContext<Path>>? = null

        suspend fun getOrPut(
            request: CompletionRequest<Path>,
            loader: suspend () -> List<CollectedContext<Path>>
        ): List<CollectedContext<Path>> {
            // Both fields are read once, before any suspension, so the pair compared below is the
            // one stored together.
            val (lastKey, lastContext) = this.lastKey to this.lastContext
            // Without a key the loader runs and its result is not stored.
            val key = toKey(request) ?: return loader()
            if (key == lastKey && lastContext != null) {
                return lastContext
            }
            val context = loader()
            this.lastKey = key
            this.lastContext = context
            return context
        }

        /**
         * The key keeps only the line of the offset, so requests anywhere on the same line of the
         * same file reuse the stored result. It is null when the document has no content, which
         * disables caching for that request.
         */
        private suspend fun toKey(request: CompletionRequest<Path>): CacheKey<Path>? {
            val content = documentProvider.charsByPath(request.path) ?: return null
            return CacheKey(
                path = request.path,
                line = toPosition(request.offset, content).line,
                preScoreLimit = request.preScoreLimit,
                softTimeout = request.softTimeout
            )
        }

        private data class CacheKey<Path>(
            val path: Path,
            val line: Int,
            val preScoreLimit: Int,
            val softTimeout: Duration
        )
    }
}
