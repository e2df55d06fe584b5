package ai.grazie.text

import kotlinx.serialization.Serializable

/**
 * The characters from [start] (inclusive) to [end] (exclusive) of a text.
 */
@Serializable
data class TextRange(val start: Int, val end: Int) {
    val endExclusive: Int get() = end
    val endInclusive: Int get() = end - 1

    fun isNotEmpty(): Boolean = start < end

    fun substring(text: String): String = text.substring(start, end)
}
