/*
 * Tokenizes the definition file path with the flag passed as true, then joins the tokens with
 * single spaces into one string on each invoke.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveFeatureProvider.Input
import ai.grazie.code.ml.fuzzy.resolve.features.tokenize

internal class DefinitionFilePathTokensJoined(
    private val input: Input,
) : () -> String {
    override operator fun invoke() = tokenize(input.definitionFilePath, true).joinToString(" ")
}
