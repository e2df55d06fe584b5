/*
 * Computes an import-based Jaccard distance on each invoke from three parts of the input. These
 * are the usage name, the usage file's import list and the definition file path.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveFeatureProvider.Input
import ai.grazie.code.ml.fuzzy.resolve.features.ImportJaccardDistance

internal class ImportJaccardDistanceValue(
    private val input: Input,
) : () -> Double {
    override operator fun invoke() = ImportJaccardDistance.extract(input.usageInfo.name, input.imports, input.definitionFilePath)
}
