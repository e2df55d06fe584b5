package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.features.ClassAndObjectSimilarity
import ai.grazie.code.ml.fuzzy.resolve.features.tokenize
import ai.grazie.code.ml.fuzzy.resolve.utils.ArgumentInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.ParameterInfo

import kotlin.math.sqrt

/** The identifier as the lowercase words that the class and object measures compare. */
private fun String.words(): String = tokenize().joinToString(" ")

/** Editex distance between the words of two identifiers; 0.0 when both are empty. */
class EditexPhoneticDistance(private val first: String, private val second: String) {
    fun value(): Double = ClassAndObjectSimilarity.Editex.calculate(first.words(), second.words()) ?: 0.0
}

/** Jaccard distance between the word sets of two identifiers; 0.0 when both are empty. */
class Jaccard(private val first: String, private val second: String) {
    fun value(): Double = ClassAndObjectSimilarity.Jaccard.calculate(first.words(), second.words()) ?: 0.0
}

/** Sørensen–Dice distance between the bigrams of two identifiers; 0.0 when both are empty. */
class Sorensen(private val first: String, private val second: String) {
    fun value(): Double = ClassAndObjectSimilarity.Dice.calculate(first.words(), second.words()) ?: 0.0
}

/** Overlap of two token collections as the cosine of their sets; 0.0 when either is empty. */
class Overlap private constructor(private val first: Set<String>, private val second: Set<String>) {
    fun value(): Double =
        if (first.isEmpty() || second.isEmpty()) 0.0
        else first.intersect(second).size / sqrt(first.size.toDouble() * second.size)

    companion object {
        fun cosineWith(first: Collection<String>, second: Collection<String>): Overlap = Overlap(first.toSet(), second.toSet())
    }
}

/**
 * How well an argument fits a parameter by name: for a named argument 1.0 when the names are equal, else 0.0;
 * otherwise the share of the parameter name's words found among the argument's identifiers. Null without an
 * argument, a parameter name or identifiers to compare.
 */
fun calcSimilarityToArgExpression(parameter: ParameterInfo, argument: ArgumentInfo?): Double? {
    val parameterName = parameter.name ?: return null
    argument?.name?.let { return if (it == parameterName) 1.0 else 0.0 }
    val parameterWords = parameterName.tokenize().toSet().ifEmpty { return null }
    val argumentWords = argument?.identifiers?.tokenize()?.toSet() ?: return null
    return parameterWords.count { it in argumentWords }.toDouble() / parameterWords.size
}
