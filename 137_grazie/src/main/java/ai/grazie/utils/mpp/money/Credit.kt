package ai.grazie.utils.mpp.money

import ai.grazie.utils.mpp.number.FixedPrecisionFloat
import kotlinx.serialization.Serializable

/**
 * An amount of the platform's credits.
 */
@Serializable
data class Credit(val amount: FixedPrecisionFloat)
