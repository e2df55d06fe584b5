/*
 * Maps each incoming file path to a CollectedContext that holds that file's document text, and
 * skips paths for which the document provider returns no document.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.common.completion.CollectedContext
import kotlinx.coroutines.flow.FlowCollector

class KotlinAiCompletionMapNotNullCollector<Path, Document>(
    private val downstream: FlowCollector<CollectedContext>,
    private val feature: KotlinAiCompletionFeature<Path, Document>
) : FlowCollector<Path> {
    override suspend fun emit(value: Path) {
        val file = value
        // Files without an available document are skipped
        val document = feature.documentProvider.document(file) ?: return
        // The whole document text becomes the context's single content entry, tagged with the name
        // of the feature's strategy.
        val docText = feature.documentProvider.text(document)
        val context = CollectedContext(
            file,
            listOf(docText.toString()),
            feature.contextCollectionStrategy.name
        )
        downstream.emit(context)
    }
}
