/*
 * Turns path-like strings into lowercase, letter-only word tokens: each separator-delimited part
 * is split at camelCase and underscore boundaries, lowercased, then optionally run through
 * abbreviation expansion, stop-word removal and extension dropping, and finally split at any
 * non-letter.
 */
package ai.grazie.code.ml.fuzzy.resolve.features

import java.io.File

/**
 * Each word is looked up once, so "cfg" becomes "config" and is not carried on to "configuration".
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
    "prefs" to "preferences"
)

private val stopWords = setOf(
    "the", "and", "of", "in", "on", "at", "to", "for", "by", "with", "is", "are", "as", "an", "a"
)

private val nonAlphabeticalRegex by lazy { "[^a-zA-Z]".toRegex()  }
private val whitespaceRegex by lazy { "\\s+".toRegex()  }

/**
 * The steps run in this order on each part: "myFile.txt" becomes "my file.txt", and with
 * dropExtension the text after the last dot is dropped, giving [my, file] instead of [my, file,
 * txt].
 */
fun String.tokenize(
    dropExtension: Boolean = false,
    expandAbbr: Boolean = true,
    removeStops: Boolean = true
): List<String> = split(File.separator).flatMap { part ->
    part.splitCamelCase()
        .splitSnakeCase()
        .lowercase()
        .let { if (expandAbbr) it.expandAbbreviations() else it }
        .let { if (removeStops) it.removeStopWords() else it }
        .let { if (dropExtension) it.substringBeforeLast(".") else it }
        .replace(nonAlphabeticalRegex, " ")
        .split(whitespaceRegex)
        .filter { it.isNotBlank() }
}

/**
 * The second pattern splits an acronym from the word that follows it, so "HTTPServer" becomes
 * "HTTP Server".
 */
private fun String.splitCamelCase(): String = this
    .replace(Regex("([a-z])([A-Z])"), "$1 $2")
    .replace(Regex("([A-Z])([A-Z][a-z])"), "$1 $2")

private fun String.splitSnakeCase(): String = this
    .replace("_", " ")

private fun String.expandAbbreviations(): String =
    split(" ").joinToString(" ") { abbreviations.getOrDefault(it, it) }

/**
 * Only whole space-separated words are matched, and only after lowercasing and abbreviation
 * expansion.
 */
private fun String.removeStopWords(): String = split(" ")
    .filterNot { it in stopWords }
    .joinToString(" ")
