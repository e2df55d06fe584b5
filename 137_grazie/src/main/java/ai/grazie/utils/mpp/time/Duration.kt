/*
 * Millisecond spans with ordering, addition and a whole-second reading.
 */
package ai.grazie.utils.mpp.time

import kotlinx.serialization.Serializable

/**
 * A span of time in milliseconds.
 */
@Serializable
@JvmInline
value class Duration(val millis: Long) : Comparable<Duration> {
    /**
     * Truncates toward zero: 1999 ms gives 1, and -1500 ms gives -1.
     */
    val seconds: Long get() = millis / 1000

    fun plus(other: Duration): Duration = Duration(millis + other.millis)
    fun less(other: Duration): Boolean = millis < other.millis

    override fun compareTo(other: Duration): Int = millis.compareTo(other.millis)
    override fun toString(): String = "$millis ms"

    companion object {
        fun millis(value: Long): Duration = Duration(value)
        /**
         * One day is 86,400,000 ms, computed in Long, so days(3) gives 259,200,000 ms.
         */
        fun days(value: Long): Duration = Duration(value * 24 * 60 * 60 * 1000)
    }
}
