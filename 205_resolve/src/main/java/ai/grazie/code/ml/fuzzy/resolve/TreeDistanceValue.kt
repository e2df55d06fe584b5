/*
 * Creates a new TreeDistance on each invoke and returns its integer result, comparing the usage
 * file path against the definition file path.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveFeatureProvider.Input
import ai.grazie.code.ml.fuzzy.resolve.features.TreeDistance

internal class TreeDistanceValue(
    private val input: Input,
) : () -> Int {
    override operator fun invoke() = TreeDistance().extract(input.usageFilePath, input.definitionFilePath)
}
