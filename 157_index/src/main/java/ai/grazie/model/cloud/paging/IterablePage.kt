package ai.grazie.model.cloud.paging

import kotlinx.serialization.Serializable

/** A page request: the items after [startExclusive], at most [size] of them. */
@Serializable
data class IterablePage<T>(val startExclusive: T?, val size: Int) {
    companion object {
        fun <T> start(size: Int): IterablePage<T> = IterablePage(null, size)
    }
}

/** A page of results; [hasNext] tells whether more follow. */
@Serializable
data class IterableWithNext<T>(val values: List<T>, val hasNext: Boolean)
