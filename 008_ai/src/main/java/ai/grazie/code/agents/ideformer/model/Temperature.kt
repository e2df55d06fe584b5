package ai.grazie.code.agents.ideformer.model

import kotlinx.serialization.Serializable

/**
 * `Temperature` represents the randomness level of the generated response.
 * The value must be between `0.0` and `1.0`, inclusive.
 *
 * Example:
 * ```
 * val temperature = Temperature(0.4)
 * ```
 *
 * @param value The temperature value, must be within the range [0.0, 1.0].
 * @throws IllegalArgumentException if the [value] is not within the allowed range.
 */
@JvmInline
@Serializable
public value class Temperature(public val value: Double) {

    /**
     * Initializes the `Temperature` instance.
     *
     * @throws IllegalArgumentException if the [value] is not within the range [MIN_VALUE, MAX_VALUE].
     */
    init {
        // The range is closed, so 0.0 and 1.0 pass. NaN always fails because every comparison with
        // NaN is false.
        require(value in MIN_VALUE..MAX_VALUE) {
            "Temperature must be between 0 and 1!"
        }
    }

    /**
     * A companion object for `Temperature` that provides predefined instances.
     */
    public companion object {
        /**
         * The bounds are private, so outside code can only use the MIN and MAX instances, which
         * are built through the same range check.
         */
        private const val MIN_VALUE = 0.0
        private const val MAX_VALUE = 1.0

        /**
         * A `Temperature` instance with a value of 0.0, representing the minimum value here.
         */
        public val MIN: Temperature = Temperature(MIN_VALUE)

        /**
         * A `Temperature` instance with a value of 1.0, representing the maximum value here.
         */
        public val MAX: Temperature = Temperature(MAX_VALUE)
    }
}
