package ai.grazie.code.indexing.model

import kotlinx.serialization.Serializable

/**
 * A character range of a file, the end exclusive; [revision] names the commit it was read from, if any.
 */
@Serializable
data class SourcePosition(
    val relativePath: String,
    val startOffset: UInt,
    val endOffset: UInt,
    val revision: String? = null,
) {
    fun length(): Int = (endOffset - startOffset).toInt()

    override fun toString(): String = "$relativePath:$startOffset-$endOffset"
}
