/*
 * Wraps a path flow so that collecting it sends every path through
 * KotlinAiCompletionMapNotNullCollector, which emits document-text contexts.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.common.completion.CollectedContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KotlinAiCompletionMapNotNullFlow<Path, Document>(
    private val source: Flow<Path>,
    private val feature: KotlinAiCompletionFeature<Path, Document>
) : Flow<CollectedContext> {
    override suspend fun collect(collector: FlowCollector<CollectedContext>) {
        // The flow is cold: the source is collected afresh on every collect call.
        source.collect(KotlinAiCompletionMapNotNullCollector(collector, feature))
    }
}
