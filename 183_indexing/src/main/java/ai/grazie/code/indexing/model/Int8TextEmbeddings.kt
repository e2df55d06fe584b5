package ai.grazie.code.indexing.model

import ai.grazie.emb.TextEmbedding

data class Int8TextEmbeddings(val values: ByteArray, val normalized: Boolean = false) : TextEmbedding {
    private var minValue: Double = -1.0
    private var maxValue: Double = 1.0

    /**
     * Embeddings built from doubles are always flagged as not normalized.
     */
    constructor(values: DoubleArray, minValue: Double = -1.0, maxValue: Double = 1.0) :
        this(fromDoubleArray(values, minValue, maxValue)) {
        this.minValue = minValue
        this.maxValue = maxValue
    }

    companion object {
        /**
         * Converts a double value between specified min and max to a byte between -128 and 127.
         *
         * @param value The double value to convert. Should be between minValue and maxValue.
         * @param minValue The minimum value in the range (default is -1.0).
         * @param maxValue The maximum value in the range (default is 1.0).
         * @return A byte value between -128 and 127.
         */
        fun fromDouble(value: Double, minValue: Double = -1.0, maxValue: Double = 1.0): Byte {
            // Scale the value to -128..127 range
            val normalizedValue = ((value - minValue) / (maxValue - minValue)) // Normalize to 0..1
            // With the default range, 1.0 gives 127, -1.0 gives -128, and 0.0 gives -0.5, which
            // toInt truncates to 0.
            val byteValue = (normalizedValue * 255 - 128).toInt() // Scale to -128..127
            // Inputs outside minValue..maxValue are clamped here instead of wrapping around.
            return byteValue.coerceIn(-128, 127).toByte() // Ensure within range
        }

        /**
         * Converts a byte value between -128 and 127 to a double value within specified min and max range.
         *
         * @param value The byte to convert, which should be between -128 and 127.
         * @param minValue The minimum value in the target range (default is -1.0).
         * @param maxValue The maximum value in the target range (default is 1.0).
         * @return A double value between minValue and maxValue.
         */
        fun toDouble(value: Byte, minValue: Double = -1.0, maxValue: Double = 1.0): Double {
            // Shift byte from -128..127 range to 0..255 range for calculations
            val shifted = (value.toInt() + 128) / 255f // Normalize to 0..1 range

            // Scale shifted value back to desired min..max range
            return shifted * (maxValue - minValue) + minValue
        }

        fun fromDoubleArray(doubles: DoubleArray, minValue: Double = -1.0, maxValue: Double = 1.0): ByteArray {
            return doubles.map { fromDouble(it, minValue, maxValue) }.toByteArray()
        }
    }

    private operator fun times(other: Int8TextEmbeddings): Double {
        require(values.size == other.values.size) { "Vectors must have the same length" }
        // Bytes are decoded with the range they were encoded with; with the default -1..1 range,
        // byte 0 reads back as about 0.0039, not 0.
        return values.indices.sumOf { i -> toDouble(values[i], minValue, maxValue) * toDouble(other.values[i], other.minValue, other.maxValue) }
    }

    override fun similarity(other: TextEmbedding): Double {
        return cosine(other)
    }

    private fun cosine(other: TextEmbedding): Double {
        // Any other TextEmbedding type fails here with IllegalArgumentException.
        require(other is Int8TextEmbeddings)
        require(values.size == other.values.size) { "Vectors must have the same length" }
        val dotProduct = times(other)

        // The flags are taken as given; the actual vector lengths are not checked.
        return if (normalized && other.normalized) {
            dotProduct
        } else {
            val thisNorm = kotlin.math.sqrt(times(this))
            val otherNorm = kotlin.math.sqrt(other.times(other))
            // Empty vectors give 0/0, which is NaN. A non-empty vector cannot have zero norm,
            // because no byte decodes to exactly 0.
            dotProduct / (thisNorm * otherNorm)
        }
    }

    /**
     * Only the bytes are compared; the normalized flag is ignored.
     */
    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Int8TextEmbeddings

        return values.contentEquals(other.values)
    }

    /**
     * Hashes the bytes alone, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        return values.contentHashCode()
    }
}
