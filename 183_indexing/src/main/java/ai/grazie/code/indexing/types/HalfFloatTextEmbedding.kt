/*
 * Wraps an embedding vector of half-precision values and scores it against another one by cosine
 * similarity. similarity hands off to cosine, which builds on the dot-product operator times. When
 * both embeddings are flagged normalized, the dot product alone is returned. Equality and hashing
 * follow only the array contents.
 */
package ai.grazie.code.indexing.types

import ai.grazie.emb.TextEmbedding

import kotlin.math.sqrt

data class HalfFloatTextEmbedding(val values: Array<HalfFloat>, val normalized: Boolean = true) : TextEmbedding {

    override fun similarity(other: TextEmbedding): Double {
        // Only another HalfFloatTextEmbedding is accepted; the cast throws for any other
        // TextEmbedding.
        return cosine(other as HalfFloatTextEmbedding)
    }

    private infix operator fun times(other: HalfFloatTextEmbedding): Double {
        requireSameSize(other)
        var sum = 0.0
        for (i in this.values.indices) {
            // Each half value is widened to Float and then Double before multiplying, so the sum
            // does not round back to half precision.
            sum += this.values[i].float().toDouble() * other.values[i].float()
        }
        return sum
    }

    private fun cosine(other: HalfFloatTextEmbedding): Double {
        requireSameSize(other)
        val dotProduct = this * other
        // The flags are taken as given. For example, [0.6, 0.8] with [1, 0] returns 0.6. If
        // neither is flagged, a zero vector makes this 0/0, which is NaN.
        return if (this.normalized && other.normalized) {
            dotProduct
        }
        else {
            val a = sqrt(this * this)
            val b = sqrt(other * other)
            dotProduct / (a * b)
        }
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HalfFloatTextEmbedding

        // The normalized flag is ignored. Contents are compared because arrays would otherwise
        // compare by reference.
        return values.contentEquals(other.values)
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    private fun requireSameSize(other: HalfFloatTextEmbedding) {
        require(this.values.size == other.values.size) { "Embeddings must have the same size" }
    }
}
