/*
 * Narrows a flow of paths to those whose language, as reported by the feature's language provider,
 * is among the feature's Kotlin languages.
 */
package ai.grazie.code.features.kotlin.completion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter

private class LanguageFilterFlow<Path>(
    private val feature: KotlinAiCompletionFeature<Path, *>,
    private val flow: Flow<Path>
) : Flow<Path> {
    override suspend fun collect(collector: FlowCollector<Path>) {
        flow.filter {
            // The language is looked up per element as it is emitted and is not cached between
            // collections.
            val language = feature.languageProvider.language(it)
            language in KotlinAiCompletionFeature.kotlinLanguages
        }.collect(collector)
    }
}
