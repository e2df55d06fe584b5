package ai.grazie.model.cloud.paging

import kotlinx.serialization.Serializable

/**
 * A request for at most [limit] items after the item [after] (from the first item when null).
 */
@Serializable
data class IterablePage<T>(val after: T?, val limit: Int) {
    companion object {
        fun <T> start(limit: Int): IterablePage<T> = IterablePage(null, limit)
    }
}

/**
 * One page of items; [hasNext] tells whether more items follow the last one.
 */
@Serializable
data class IterableWithNext<T>(val values: List<T>, val hasNext: Boolean)
