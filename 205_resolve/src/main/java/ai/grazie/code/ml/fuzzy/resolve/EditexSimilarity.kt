/*
 * Computes Editex similarity between two already tokenized identifier strings on each invoke. The
 * parent class string is passed first and the object string second.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.features.ClassAndObjectSimilarity

internal class EditexSimilarity(
    private val parentClassIdentTokenized: String,
    private val objectIdentTokenized: String,
) : () -> Double {
    override operator fun invoke() = ClassAndObjectSimilarity.Editex.calculate(parentClassIdentTokenized, objectIdentTokenized)
}
