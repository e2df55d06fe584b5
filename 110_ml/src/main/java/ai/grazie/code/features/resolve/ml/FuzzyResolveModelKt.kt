/*
 * Shares a whitespace pattern, compiled on first use, with tokenizeIdentifiers.
 */
@file:JvmName("FuzzyResolveModelKt")

package ai.grazie.code.features.resolve.ml

internal val whitespaceRegex by lazy { Regex("\\s+") }
