/*
 * Returns the fraction of definition-path tokens that also appear in the usage path. It returns
 * null when both paths are blank and 0.0 when only one is. Repeated definition tokens each count,
 * because only the usage side becomes a set.
 */
package ai.grazie.code.ml.fuzzy.resolve.features

object FilePathRecallDistance {
    fun calculate(usageFilePath: String, definitionFilePath: String): Double? {
        if (usageFilePath.isBlank() && definitionFilePath.isBlank()) return null
        if (usageFilePath.isBlank() || definitionFilePath.isBlank()) return 0.0

        val definitionTokens = definitionFilePath.tokenize(true)
        if (definitionTokens.isEmpty()) return 0.0

        val usageTokens = usageFilePath.tokenize(true).toSet()
        val matchingTokens = definitionTokens.count { it in usageTokens }

        return matchingTokens.toDouble() / definitionTokens.size
    }
}
