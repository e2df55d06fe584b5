package ai.grazie.utils.mpp.time

import kotlinx.serialization.Serializable

/**
 * A point in time as milliseconds since the epoch, serialized as that number.
 */
@Serializable
@JvmInline
value class Timestamp(val millis: Long) : Comparable<Timestamp> {
    override fun compareTo(other: Timestamp): Int = millis.compareTo(other.millis)

    /**
     * The time from [earlier] to this timestamp.
     */
    fun between(earlier: Timestamp): Duration = Duration.millis(millis - earlier.millis)

    override fun toString(): String = java.time.Instant.ofEpochMilli(millis).toString()

    companion object {
        fun now(): Timestamp = Timestamp(System.currentTimeMillis())
        fun of(millis: Long): Timestamp = Timestamp(millis)
        fun epoch(): Timestamp = Timestamp(0)
    }
}

fun Long.toTimestamp(): Timestamp = Timestamp(this)
