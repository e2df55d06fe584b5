/*
 * Wraps the argument-to-parameter precision calculation as a zero-argument function returning
 * Double. Nothing is cached, so each invocation recomputes from the stored input's usage arguments
 * and the given parameter list.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveFeatureProvider.Input
import ai.grazie.code.ml.fuzzy.resolve.features.ArgsParamsPrecisionDistance
import ai.grazie.code.ml.fuzzy.resolve.utils.ParameterInfo

internal class ArgsParamsPrecisionValue(
    private val input: Input,
    private val parameters: List<ParameterInfo>,
) : () -> Double {
    override operator fun invoke() = ArgsParamsPrecisionDistance.calculate(input.usageInfo.arguments, parameters)
}
