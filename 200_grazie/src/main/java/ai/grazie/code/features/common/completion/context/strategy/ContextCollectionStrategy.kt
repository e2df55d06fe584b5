/*
 * Collects completion context for one position in a file. A collector streams candidate contexts,
 * which are filtered to the workspace and capped. Per-item scorers run on the stream until a soft
 * timeout, then the remaining scorers score the whole list and the pickers choose the result. The
 * strategy keeps only the last request's result, keyed by a Cache place plus the limit and
 * timeout, so repeated requests at the same place reuse that list. CurrentLineCache keys by file
 * and line, and CurrentFileCache by file alone.
 */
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
    private val cache: Cache<Path> = CurrentLineCache(documentProvider),
) {
    init {
        require(pickers.isNotEmpty()) { "At least one picker should be provided, otherwise no context will be collected" }
    }

    /**
     * Scorers are split once by type: PerItemContextScorer instances run on the stream before the
     * timeout cut, and every other scorer runs on the collected list afterwards.
     */
    private val batchScorers = scorers.filterNot { it is PerItemContextScorer<*> }
    private val perItemScorers = scorers.filterIsInstance<PerItemContextScorer<Path>>()
    /**
     * A single-entry memo that only getOrPut reads and writes; storing a new key replaces the
     * previous entry.
     */
    private var lastKey: CacheKey? = null
    private var lastContext: List<CollectedContext<Path>>? = null

    data class Configuration(
        val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
        val cache: Boolean = DEFAULT_CACHE
    ) {
        companion object {
            /**
             * Files longer than this many characters get no context at all.
             */
            const val DEFAULT_CURRENT_FILE_LENGTH_LIMIT = 65536
            const val DEFAULT_CACHE = true

            @TestOnly
            val SOFT_TIMEOUT_IN_CORRECTNESS_TESTS = 500.milliseconds
        }
    }

    /**
     * With caching on, a later call whose Cache place, preScoreLimit and softTimeout are all equal
     * returns the earlier list without collecting again; the offset counts only through the place
     * the Cache derives from it.
     */
    suspend fun collectContext(
        path: Path,
        offset: Int,
        preScoreLimit: Int,
        softTimeout: Duration
    ) : List<CollectedContext<Path>> {
        val request = CompletionRequest(path, offset, preScoreLimit, softTimeout)
        return if (configuration.cache) {
            getOrPut(request) { doCollectContext(request) }
        } else {
            doCollectContext(request)
        }
    }

    private suspend fun doCollectContext(request: CompletionRequest<Path>): List<CollectedContext<Path>> {
        val charsByPath = documentProvider.charsByPath(request.path)
        // A null document passes this check; only content over the limit returns empty, so with
        // the default limit a 70000-character file yields an empty list.
        if (charsByPath != null && charsByPath.length > configuration.currentFileLengthLimit) {
            return emptyList()
        }
        val origin = ContextPath(request.path, "CurrentFile")

        // Filtering comes before take, so preScoreLimit counts only workspace contexts;
        // takeUntilTimeout follows per-item scoring, so the soft timeout bounds the scored stream,
        // while batch scorers and pickers run on the list built after it.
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

    private suspend fun getOrPut(
        request: CompletionRequest<Path>,
        loader: suspend () -> List<CollectedContext<Path>>
    ): List<CollectedContext<Path>> {
        /**
         * The memo is copied into locals before the loader can suspend, so the comparison uses the
         * values as they stood on entry.
         */
        val (lastKey, lastContext) = this.lastKey to this.lastContext
        /**
         * A null place bypasses the memo: the loader runs, nothing is stored, and the previous
         * entry stays as it was.
         */
        val place = cache.key(request.path, request.offset) ?: return loader()
        val key = CacheKey(place, request.preScoreLimit, request.softTimeout)
        /**
         * With CurrentLineCache, requests at offsets 10 and 25 on the same line of one file, with
         * equal limit and timeout, give equal keys, so the second returns the first list.
         */
        if (key == lastKey && lastContext != null) {
            return lastContext
        }
        val context = loader()
        this.lastKey = key
        this.lastContext = context
        return context
    }

    /**
     * The place is compared with equals, so a Cache must return values with value equality, such
     * as the Pair or path used below.
     */
    private data class CacheKey(val place: Any, val preScoreLimit: Int, val softTimeout: Duration)

    /** Says which requests share a collected context: those whose [key]s are equal. A null key is not cached. */
    interface Cache<Path> {
        suspend fun key(path: Path, offset: Int): Any?
    }
}

/** A strategy whose paths come from [pathCollector]; the contexts are picked by [pathPickers], then [textPickers]. */
fun <Path> ContextCollectionStrategy(
    pathCollector: ContextCollector<Path>,
    pathPickers: List<ContextPicker<Path>>,
    textPickers: List<ContextPicker<Path>>,
    workspaceProvider: WorkspaceProvider<Path>,
    dp: DocumentProvider<Path, *>,
    configuration: ContextCollectionStrategy.Configuration,
    cache: ContextCollectionStrategy.Cache<Path>,
): ContextCollectionStrategy<Path> =
    ContextCollectionStrategy(pathCollector, emptyList<ContextScorer<Path>>(), pathPickers + textPickers, workspaceProvider, dp, configuration, cache)

/** Requests on the same line of the same file share a context; a document with no content is not cached. */
class CurrentLineCache<Path>(private val documentProvider: DocumentProvider<Path, *>) : ContextCollectionStrategy.Cache<Path> {
    // The key pairs the path with the line of the offset, so any two offsets on one line of one
    // file map to equal keys.
    override suspend fun key(path: Path, offset: Int): Any? {
        val content = documentProvider.charsByPath(path) ?: return null
        return path to toPosition(offset, content).line
    }
}

/** Requests in the same file share a context. */
class CurrentFileCache<Path> : ContextCollectionStrategy.Cache<Path> {
    /**
     * Every offset in a file maps to the same key, so the stored list is reused until another
     * file, limit or timeout is requested.
     */
    override suspend fun key(path: Path, offset: Int): Any? = path
}
