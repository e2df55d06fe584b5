package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter

private class LanguageFilterFlow(
    private val feature: KotlinAiCompletionFeature,
    private val flow: Flow<FileAddress>
) : Flow<FileAddress> {
    override suspend fun collect(collector: FlowCollector<FileAddress>) {
        flow.filter {
            // The language is looked up again for every element on each collection; files outside
            // kotlinLanguages are dropped.
            val language = feature.languageProvider.language(it)
            language in KotlinAiCompletionFeature.kotlinLanguages
        }.collect(collector)
    }
}
