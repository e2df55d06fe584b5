package ai.grazie.emb

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.math.sqrt

/**
 * A vector that stands for a text; texts of like meaning have a high [similarity].
 */
interface TextEmbedding {
    fun similarity(other: TextEmbedding): Double
}

/**
 * An embedding of doubles. [precomputedNorm] marks a vector known to have unit length, so the
 * cosine of two such vectors is their dot product.
 */
@Serializable
class DoubleTextEmbedding(val values: DoubleArray, @Transient val precomputedNorm: Boolean = false) : TextEmbedding {
    /**
     * Cosine similarity; throws [IllegalArgumentException] for another embedding type or length.
     */
    override fun similarity(other: TextEmbedding): Double {
        require(other is DoubleTextEmbedding && other.values.size == values.size) { "Embeddings must be of one type and size" }
        val dot = dot(other)
        return if (precomputedNorm && other.precomputedNorm) dot else dot / (sqrt(dot(this)) * sqrt(other.dot(other)))
    }

    private fun dot(other: DoubleTextEmbedding): Double {
        var sum = 0.0
        for (i in values.indices) sum += values[i] * other.values[i]
        return sum
    }

    override fun equals(other: Any?): Boolean = other is DoubleTextEmbedding && other.values.contentEquals(values)
    override fun hashCode(): Int = values.contentHashCode()
}
