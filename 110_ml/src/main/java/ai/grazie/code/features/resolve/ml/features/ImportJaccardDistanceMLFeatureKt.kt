/*
 * Lazily built regexes matching non-letters, whitespace runs, and the zero-width spot before each
 * uppercase letter except at the start.
 */
@file:JvmName("ImportJaccardDistanceMLFeatureKt")

package ai.grazie.code.features.resolve.ml.features

import kotlin.text.Regex

internal val nonAlphabeticalRegex by lazy { Regex("[^a-zA-Z]") }

internal val whitespaceRegex by lazy { Regex("\\s+") }

internal val uppercaseDelimiterRegex by lazy { Regex("(?<!^)(?=[A-Z])") }
