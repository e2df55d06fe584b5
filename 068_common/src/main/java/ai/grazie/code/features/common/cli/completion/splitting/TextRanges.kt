/*
 * Shrinks ranges over a string by trimming whitespace at either end, and tests whether a range
 * holds non-whitespace text.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.text.TextRange

// Skips leading whitespace but stops at the first line break.
internal fun trimStart(range: TextRange, text: String): TextRange {
    var i = range.start
    while (i < range.endExclusive && text[i] != '\n' && text[i].isWhitespace()) i++
    return TextRange(i, range.endExclusive)

}

/**
 * Unlike trimStart, this also drops trailing line breaks, scanning backward from the last
 * character.
 */
internal fun trimEnd(range: TextRange, text: String): TextRange {
    var i = range.endInclusive
    while (range.start <= i && text[i].isWhitespace()) i--
    return TextRange(range.start, i + 1)
}

internal fun TextRange.isNotBlank(text: String): Boolean =
    isNotEmpty() && !substring(text).isBlank()
