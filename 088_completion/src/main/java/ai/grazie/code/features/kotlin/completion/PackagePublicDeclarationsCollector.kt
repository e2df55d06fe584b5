/*
 * Turns each incoming file path into a CollectedContext whose only content entry is the
 * declarations text that the feature's declarations provider collects for that file.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.common.completion.CollectedContext
import kotlinx.coroutines.flow.FlowCollector

class PackagePublicDeclarationsCollector<Path, Document>(
    private val downstream: FlowCollector<CollectedContext>,
    private val feature: KotlinAiCompletionFeature<Path, Document>
) : FlowCollector<Path> {
    override suspend fun emit(value: Path) {
        val file = value
        val content = feature.declarationsProvider.collectDeclarations(file)
        // No path is skipped here, so every path yields exactly one context.
        val context = CollectedContext(
            file,
            listOf(content),
            feature.contextCollectionStrategy.name
        )
        downstream.emit(context)
    }
}
