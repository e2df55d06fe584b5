/*
 * Measures how unlike two file paths are as one minus the Jaccard similarity of their word sets,
 * so identical sets give 0.0 and sets with no shared word give 1.0. Each path is split on the
 * separator, and each segment is broken at case and underscore boundaries, lowercased,
 * abbreviation-expanded and stripped of stop words. Non-letter runs are then turned into spaces
 * and the result is split into tokens.
 */
package ai.grazie.code.features.resolve.ml.features

internal object JaccardDistanceFeature {
    /**
     * Each word is looked up once, so "cfg" becomes "config" and is not expanded again to
     * "configuration".
     */
    internal val abbreviations = mapOf(
        "cfg" to "config",
        "cfgs" to "configs",
        "conf" to "config",
        "util" to "utility",
        "utils" to "utilities",
        "pkg" to "package",
        "lib" to "library",
        "src" to "source",
        "init" to "initialize",
        "bin" to "binary",
        "mod" to "module",
        "func" to "function",
        "attr" to "attribute",
        "params" to "parameters",
        "args" to "arguments",
        "kwargs" to "keyword arguments",
        "cls" to "class",
        "obj" to "object",
        "iter" to "iterator",
        "proc" to "process",
        "val" to "value",
        "dict" to "dictionary",
        "decor" to "decorator",
        "meta" to "metadata",
        "env" to "environment",
        "config" to "configuration",
        "svc" to "service",
        "impl" to "implementation",
        "repo" to "repository",
        "ctrl" to "controller",
        "mgr" to "manager",
        "prefs" to "preferences",
    )
    private val stopWords = setOf(
        "the", "and", "of", "in", "on", "at", "to", "for", "by", "with", "is", "are", "as", "an", "a"
    )

    /**
     * Two empty paths return 0.0 at once. One empty path yields no tokens, so against any
     * non-empty word set the distance is 1.0.
     */
    fun extract(path1: String, path2: String, separator: String): Double {
        if (path1.isEmpty() && path2.isEmpty()) {
            return 0.0
        }
        val set1 = preprocessFilepath(path1, separator).toSet()
        val set2 = preprocessFilepath(path2, separator).toSet()

        val intersection = set1.intersect(set2)
        val union = set1.union(set2)

        // When neither path yields tokens, the sets count as equal. For example, {library,
        // utilities} and {library, utility} give a similarity of 1/3 and a distance of about
        // 0.667.
        val jaccardSimilarity = if (union.isEmpty()) 1.0 else intersection.size.toDouble() / union.size
        return 1.0 - jaccardSimilarity
    }

    private fun preprocessFilepath(filepath: String, separator: String): List<String> {
        val parts = filepath.split(separator)

        // Stop words are matched on space-split words after lowercasing, before non-letter
        // characters become spaces.
        return parts.flatMap {
            val res = splitSnakeCase(splitCamelCase(it))
                .lowercase()
            res.expandAbbreviations()
                .removeStopWords()
                .replace(nonAlphabeticalRegex, " ")
                .split(whitespaceRegex)
                .filter { it.isNotBlank() }
        }
    }

    private fun splitCamelCase(value: String): String {
        return value.replace(uppercaseDelimiterRegex, " ").lowercase()
    }

    private fun splitSnakeCase(value: String): String {
        return value.replace("_", " ")
    }

    private fun String.expandAbbreviations(): String {
        return this.split(" ")
            .joinToString(" ") { abbreviations.getOrDefault(it, it) }
    }

    private fun String.removeStopWords(): String {
        return this.split(" ")
            .filter { !stopWords.contains(it) }
            .joinToString(" ")
    }
}
