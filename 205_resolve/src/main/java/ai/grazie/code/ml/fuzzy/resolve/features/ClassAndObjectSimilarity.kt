/*
 * Computes three normalized string distances: an Editex-style edit distance, a word-level Jaccard
 * distance and a character-bigram Dice distance, each rounded to decimalPlaces. Every calculator
 * first runs the shared preprocessing check. That check returns null when both strings are empty.
 * It throws IllegalArgumentException when either string holds an uppercase letter, an underscore
 * or a digit. Callers must therefore pass lowercased text with words split by spaces.
 */
package ai.grazie.code.ml.fuzzy.resolve.features

import kotlin.math.pow
import kotlin.math.round

object ClassAndObjectSimilarity {

    private fun checkPreprocessingRequirements(str1: String, str2: String): Boolean {
        if (str1.isEmpty() && str2.isEmpty()) return false

        val predicate: (Char) -> Boolean = { it.isUpperCase() || it == '_' || it.isDigit() }
        require(!str1.any(predicate) && !str2.any(predicate)) { "Strings must be preprocessed" }
        return true
    }

    object Editex {
        /**
         * Letters grouped with a character cost 1 to substitute instead of 2. The lookup is keyed
         * only on the first string's character, and characters outside a to z have no group.
         */
        private val charGroups = mapOf(
            'a' to "a", 'b' to "bp", 'c' to "ckqs",
            'd' to "dt", 'e' to "e", 'f' to "fpv",
            'g' to "gkqx", 'h' to "h", 'i' to "i",
            'j' to "jkqx", 'k' to "ckqx", 'l' to "l",
            'm' to "mn", 'n' to "nm", 'o' to "o",
            'p' to "bpv", 'q' to "ckqsx", 'r' to "r",
            's' to "ckqsx", 't' to "dt", 'u' to "u",
            'v' to "fpv", 'w' to "w", 'x' to "ckqsx",
            'y' to "y", 'z' to "sz"
        )

        fun calculate(
            str1: String,
            str2: String,
            decimalPlaces: Int = 5
        ): Double? {
            if (!checkPreprocessingRequirements(str1, str2)) return null

            val dp = Array(str1.length + 1) { IntArray(str2.length + 1) }

            for (i in 0..str1.length) dp[i][0] = i
            for (j in 0..str2.length) dp[0][j] = j

            // dp[i][j] is the cheapest cost of turning the first i characters of str1 into the
            // first j characters of str2.
            for (i in 1..str1.length) for (j in 1..str2.length) {
                val char1 = str1[i - 1]
                val char2 = str2[j - 1]

                val substitutionCost =
                    if (char1 == char2) 0
                    else if (charGroups[char1]?.contains(char2) == true) 1 else 2

                dp[i][j] = minOf(
                    dp[i - 1][j] + 1,                    // deletion
                    dp[i][j - 1] + 1,                    // insertion
                    dp[i - 1][j - 1] + substitutionCost  // substitution
                )
            }

            val maxLength = maxOf(str1.length, str2.length)

            // maxLength is nonzero here because both-empty input already returned null. Example:
            // "cat" versus "kat" substitutes c for k at cost 1, giving 1 / 3, which rounds to
            // 0.33333.
            val distance = dp[str1.length][str2.length].toDouble() / maxLength
            return round(distance * 10.0.pow(decimalPlaces)) / 10.0.pow(decimalPlaces)
        }
    }

    object Jaccard {
        fun calculate(str1: String, str2: String, decimalPlaces: Int = 5): Double? {
            if (!checkPreprocessingRequirements(str1, str2)) return null

            // Example: "get user" versus "get item" gives intersection 1 and union 3, so the
            // distance is 0.66667.
            val set1 = str1.split(' ').toSet()
            val set2 = str2.split(' ').toSet()

            if (set1.isEmpty() && set2.isEmpty()) return null

            val intersection = set1.intersect(set2).size
            val union = set1.union(set2).size
            val distance = 1.0 - intersection.toDouble() / union
            return round(distance * 10.0.pow(decimalPlaces)) / 10.0.pow(decimalPlaces)
        }
    }

    object Dice {
        fun calculate(str1: String, str2: String, decimalPlaces: Int = 5): Double? {
            if (!checkPreprocessingRequirements(str1, str2)) return null

            // A string shorter than two characters counts as a single bigram of itself, so it
            // still adds to the total.
            fun String.getBigrams(): Set<String> =
                if (length < 2) setOf(this) else windowed(2).toSet()

            val bigrams1 = str1.getBigrams()
            val bigrams2 = str2.getBigrams()
            val intersection = bigrams1.intersect(bigrams2).size
            val total = bigrams1.size + bigrams2.size

            if (total == 0) return 1.0

            // Example: "night" versus "nacht" share only "ht" among 4 + 4 bigrams, so the
            // similarity is 2 * 1 / 8 = 0.25 and the distance is 0.75.
            val similarity = 2.0 * intersection / total
            val distance = 1.0 - similarity

            return round(distance * 10.0.pow(decimalPlaces)) / 10.0.pow(decimalPlaces)
        }
    }
}
