package ai.grazie.code.indexing.types

import ai.grazie.emb.TextEmbedding
import kotlin.math.sqrt

/**
 * INT8 quantization of TextEmbeddings.
 */
data class Int8TextEmbeddings(
  val values: ByteArray,
  val normalized: Boolean = false
): TextEmbedding {
  /**
   * Both range fields start at the defaults and are overwritten only by the secondary constructor,
   * after the primary constructor has run. They are not data-class properties.
   */
  private var minValue: Double = -1.0
  private var maxValue: Double = 1.0

  constructor(values: DoubleArray,
              minValue: Double = -1.0, maxValue: Double = 1.0)
          : this(fromDoubleArray(values, minValue, maxValue)) {
    this.minValue = minValue
    this.maxValue = maxValue
  }

  override fun similarity(other: TextEmbedding): Double = cosine(other)

  // Dot product of the dequantized vectors
  private operator fun times(other: Int8TextEmbeddings): Double {
    require(values.size == other.values.size) { "Vectors must have the same length" }
    var result = 0.0
    for (i in values.indices)
      result += toDouble(values[i], minValue, maxValue) * toDouble(other.values[i], other.minValue, other.maxValue)
    return result
  }

  private fun cosine(other: TextEmbedding): Double {
    // Any other TextEmbedding type throws IllegalArgumentException.
    require(other is Int8TextEmbeddings)
    require(values.size == other.values.size) { "Vectors must have the same length" }

    val numerator = this * other

    // When both sides are flagged normalized, the norms are taken as 1. Otherwise each norm is the
    // square root of a vector's dot product with itself.
    val denominator = if (normalized && other.normalized) 1.0
    else sqrt(this * this) * sqrt(other * other)

    return numerator / denominator
  }


  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Int8TextEmbeddings

    if (!values.contentEquals(other.values)) return false

    return true
  }

  override fun hashCode(): Int {
    return values.contentHashCode()
  }

  companion object {
    fun fromDouble(num: Double, minValue: Double = -1.0, maxValue: Double = 1.0): Byte {
      // With the default range, 1.0 gives 255-128=127 and -1.0 gives -128. An input of 0.0 gives
      // -0.5, which toInt truncates to 0. Values outside the range are clamped.
      return ((((num - minValue) / (maxValue - minValue)) * 255 - 128).toInt().coerceIn(Byte.MIN_VALUE..Byte.MAX_VALUE)).toByte()
    }
    fun toDouble(byte: Byte, minValue: Double = -1.0, maxValue: Double = 1.0): Double {
      // Byte 0 maps back to 128/255*2-1, about 0.004, so a round trip only approximates the input.
      return (((byte.toInt() + 128) / 255F) * (maxValue - minValue)) + minValue
    }

    fun fromDoubleArray(doubles: DoubleArray, minValue: Double = -1.0, maxValue: Double = 1.0): ByteArray =
      ByteArray(doubles.size) { fromDouble(doubles[it], minValue, maxValue) }
  }
}
