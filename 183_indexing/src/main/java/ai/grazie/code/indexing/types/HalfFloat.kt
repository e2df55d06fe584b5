package ai.grazie.code.indexing.types

/**
 * Holds IEEE 754 half-precision bits: 1 sign bit, a 5-bit exponent with bias 15, and 10 fraction
 * bits. Equality and hashing use these raw bits.
 */
class HalfFloat private constructor(val bits: Short) {
    companion object {
        fun fromFloat(f: Float): HalfFloat = HalfFloat(floatToHalf(f))

        fun toFloat(h: HalfFloat): Float = halfToFloat(h.bits)

        fun fromRawBits(bits: Short): HalfFloat = HalfFloat(bits)

        private fun floatToHalf(f: Float): Short {
            // Get the bits of the float
            val fBits = f.toRawBits()

            // Extract the sign, exponent, and fraction
            val sign = fBits ushr 16 and 0x8000 // 0x8000 = 1000 0000 0000 0000
            // The float exponent has bias 127 and the half exponent has bias 15, so rebiasing
            // subtracts 112 (127 - 15).
            val exp = (fBits shr 23) and 0xFF   // 0xFF = 1111 1111
            // Only the top 10 of these 23 bits survive (frac ushr 13). The low 13 bits are dropped
            // without rounding.
            val frac = fBits and 0x7FFFFF       // 0x7FFFFF = 0111 1111 1111 1111 1111 1111

            // Handle exponents
            return when {
                // Infinity or NaN
                exp == 0xFF -> {
                    // The top fraction bits are kept so that a NaN is not turned into an infinity.
                    if (frac != 0) {
                        (sign or 0x7C00 or (frac ushr 13)).toShort()  // 0x7C00 = 0111 1100 0000 0000
                    } else {
                        (sign or 0x7C00).toShort()
                    }
                }

                // Numbers too large for half precision become infinity
                exp > 142 -> {
                    (sign or 0x7C00).toShort()
                }

                // Normal numbers
                exp > 112 -> {
                    // 112 = 0111 0000 (this is in exponent representation)
                    (sign or ((exp - 112) shl 10) or (frac ushr 13)).toShort()
                }

                // Small numbers that are too small for half precision
                exp < 103 -> {
                    // 103 = 0110 0111
                    sign.toShort()
                }

                // Subnormal numbers
                else -> {
                    // Float exponents 103..112 land here. OR-ing 0x800000 restores the implicit
                    // leading one before shifting it into the 10-bit fraction.
                    val shift = 126 - exp  // 126 = 0111 1110
                    (sign or ((frac or 0x800000) ushr shift))
                        .toShort()
                }
            }
        }

        /**
         * Reverses floatToHalf by adding 112 back to the exponent. For example, 0x3C00 has
         * exponent field 15, giving 15 + 112 = 127, which is 1.0f.
         */
        private fun halfToFloat(h: Short): Float {
            // Convert half-precision to single-precision
            val hBits = h.toInt() and 0xFFFF

            // Short sign-extends when widened to Int, which is why hBits was masked to 16 bits
            // first.
            val sign = (hBits and 0x8000) shl 16  // 0x8000 = 1000 0000 0000 0000
            val exp = hBits and 0x7C00            // 0x7C00 = 0111 1100 0000 0000
            val frac = hBits and 0x03FF           // 0x03FF = 0000 0011 1111 1111

            return when {
                // Infinity or NaN
                exp == 0x7C00 -> {
                    // 0x7C00 = 0111 1100 0000 0000 (exponent for infinity/NaN)
                    Float.fromBits(sign or 0x7F800000 or (frac shl 13))
                    // 0x7F800000 = 0111 1111 1000 0000 0000 0000 0000 0000
                }

                // Normal numbers
                exp != 0 -> {
                    Float.fromBits(sign or (((exp ushr 10) + 112) shl 23) or (frac shl 13))
                }

                // Subnormal numbers (exp == 0)
                frac != 0 -> {
                    // Normalize subnormal number
                    var exponent = 1
                    // This loop ends because frac != 0. At most 10 left shifts bring a set bit
                    // into position 10, the implicit one, and that bit is masked off afterwards.
                    var fraction = frac

                    // 0x0400 = 0000 0100 0000 0000
                    while (fraction and 0x0400 == 0) {
                        exponent--
                        fraction = fraction shl 1
                    }

                    // Adjust fraction and exponent
                    fraction = fraction and 0x03FF
                    val exp32 = (112 + exponent) shl 23
                    val frac32 = fraction shl 13
                    Float.fromBits(sign or exp32 or frac32)
                }

                // Zero
                else -> Float.fromBits(sign)
            }
        }
    }

    /**
     * Every operator widens to Float, computes there, then narrows again. Each result therefore
     * loses precision again in floatToHalf.
     */
    override fun toString(): String {
        return toFloat(this).toString()
    }

    operator fun plus(other: HalfFloat): HalfFloat {
        return fromFloat(toFloat(this) + toFloat(other))
    }

    operator fun minus(other: HalfFloat): HalfFloat {
        return fromFloat(toFloat(this) - toFloat(other))
    }

    operator fun times(other: HalfFloat): HalfFloat {
        return fromFloat(toFloat(this) * toFloat(other))
    }

    operator fun div(other: HalfFloat): HalfFloat {
        return fromFloat(toFloat(this) / toFloat(other))
    }

    fun float(): Float {
        return toFloat(this)
    }

    // Override equals and hashCode based on the bits
    override fun equals(other: Any?): Boolean {
        // Comparison is by bits, so +0 and -0 differ, and a NaN equals another NaN only if their
        // bits match.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HalfFloat
        return bits == other.bits
    }

    override fun hashCode(): Int = bits.hashCode()
}
