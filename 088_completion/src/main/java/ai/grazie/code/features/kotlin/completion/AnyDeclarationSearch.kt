/*
 * Runs the stored declaration regex over one file through the feature's regex text search
 * provider, passing false as the third search argument.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.files.model.TextSearchProvider

internal class AnyDeclarationSearch(
    private val feature: KotlinAiCompletionFeature,
    private val anyDeclarationPattern: Regex
) {
    suspend operator fun invoke(fileAddress: FileAddress) = feature.textSearchProviderRegex.searchIn(
        fileAddress,
        anyDeclarationPattern,
        false
    )
}
