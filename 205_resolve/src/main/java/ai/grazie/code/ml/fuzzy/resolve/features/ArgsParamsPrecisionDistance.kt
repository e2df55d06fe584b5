/*
 * Scores the share of distinct argument identifiers that also occur among the distinct parameter
 * names. Both sides empty scores 1.0, and only one side empty scores 0.0.
 */
package ai.grazie.code.ml.fuzzy.resolve.features

import ai.grazie.code.ml.fuzzy.resolve.utils.ArgumentInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.ParameterInfo

object ArgsParamsPrecisionDistance {

    fun calculate(arguments: List<ArgumentInfo>, parameters: List<ParameterInfo>): Double? {
        val argsTokens = arguments.map { it.identifiers }.toSet()
        val paramsTokens = parameters.map { it.name }.toSet()

        return if (argsTokens.isEmpty() && paramsTokens.isEmpty()) {
            1.0 // no arguments or params, no direct fuzzy naming
        } else if (argsTokens.isEmpty() || paramsTokens.isEmpty()) {
            0.0 // arguments or params are empty
        } else {
            // Example: arguments {a, b} and parameters {a, c} give 1 / 2 = 0.5; duplicates
            // collapse into the sets first.
            val matching = argsTokens.count { paramsTokens.contains(it) }
            matching.toDouble() / argsTokens.size
        }
    }
}
