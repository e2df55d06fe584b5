/*
 * Runs context collection in fixed stages. The collector streams candidate contexts for a path and
 * offset, and the stream is capped first by count and then by time. The result is gathered into a
 * list, scored by every scorer and narrowed by the pickers.
 */
package ai.grazie.code.features.common.completion.context

import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.features.common.completion.context.collector.ContextCollector
import ai.grazie.code.features.common.completion.context.collector.contexts
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.picker.pick
import ai.grazie.code.features.common.completion.context.scorer.ContextScorer
import ai.grazie.code.features.common.completion.context.scorer.score

import kotlin.time.Duration

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

class ContextCollectionPipeline<Path>(
    private val contextCollector: ContextCollector<Path>,
    private val scorers: List<ContextScorer<Path>>,
    private val pickers: List<ContextPicker<Path>>,
) {

    init {
        // Construction fails with IllegalArgumentException when pickers is empty, but scorers may
        // be empty.
        require(pickers.isNotEmpty()) {
            "At least one picker should be provided, otherwise no context will be collected"
        }
    }

    /**
     * The count limit and timeout bound only the streaming stage. Scoring and picking run
     * afterwards on the gathered list, outside that time budget.
     */
    suspend fun collectContext(
        path: Path,
        offset: Int,
        preScoreLimit: Int,
        preScoreTimeout: Duration,
    ): List<CollectedContext<Path>> =
        contextCollector.contexts(path, offset)
            .take(preScoreLimit)
            .takeUntilTimeout(preScoreTimeout)
            .toList()
            .score(scorers, path, offset)
            .pick(pickers)
}
