/*
 * Tokenizes the usage file path with the flag passed as true, then joins the tokens with single
 * spaces on each invoke.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveFeatureProvider.Input
import ai.grazie.code.ml.fuzzy.resolve.features.tokenize

internal class UsageFilePathTokensJoined(
    private val input: Input,
) : () -> String {
    override operator fun invoke() = tokenize(input.usageFilePath, true).joinToString(" ")
}
