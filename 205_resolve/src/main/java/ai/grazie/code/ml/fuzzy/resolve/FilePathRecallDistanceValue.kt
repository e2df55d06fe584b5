/*
 * Passes the usage file path and then the definition file path, in that order, to the recall
 * distance calculation. It returns a Double, recomputed each time the function is invoked.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveFeatureProvider.Input
import ai.grazie.code.ml.fuzzy.resolve.features.FilePathRecallDistance

internal class FilePathRecallDistanceValue(
    private val input: Input,
) : () -> Double {
    override operator fun invoke() = FilePathRecallDistance.calculate(input.usageFilePath, input.definitionFilePath)
}
