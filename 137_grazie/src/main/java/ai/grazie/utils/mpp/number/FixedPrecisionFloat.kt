package ai.grazie.utils.mpp.number

import kotlinx.serialization.Serializable

/**
 * A decimal number kept exactly as [unscaled] / 10^[scale], e.g. 1.25 as (125, 2).
 */
@Serializable
data class FixedPrecisionFloat(val unscaled: Long, val scale: Int) {
    fun asFloat(): Double = unscaled / Math.pow(10.0, scale.toDouble())

    override fun toString(): String = java.math.BigDecimal.valueOf(unscaled, scale).toPlainString()
}
