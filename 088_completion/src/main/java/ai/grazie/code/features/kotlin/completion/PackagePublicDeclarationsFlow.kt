/*
 * Wraps a path flow so that collecting it runs each path through
 * PackagePublicDeclarationsCollector, in source order.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.common.completion.CollectedContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PackagePublicDeclarationsFlow<Path, Document>(
    private val source: Flow<Path>,
    private val feature: KotlinAiCompletionFeature<Path, Document>
) : Flow<CollectedContext> {
    override suspend fun collect(collector: FlowCollector<CollectedContext>) {
        // Each collect call collects the source again and emits one declarations context for each
        // path.
        source.collect(PackagePublicDeclarationsCollector(collector, feature))
    }
}
