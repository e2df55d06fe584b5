package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.DataHolder

/** A place in a text and its corresponding [type] for prefix-middle-suffix sampling. */
data class CutPoint(
    /** The inclusive beginning of the region that should be predicted */
    val start: Int,
    /** The exclusive end of the region that should be predicted */
    val end: Int,
    /** The type of the point. See [SplittingStrategy] for a list of possible types */
    val type: SplittingStrategy,
    /** An optional post-processing of the cut point */
    val postprocessing: String? = null,
    /** Some extra additional [properties] about the point */
    val properties: Map<DataHolder.Key<*>, Any>? = null
) {
    val endExclusive: Int get() = end

    /** The property under [key], or null. */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: DataHolder.Key<T>): T? = properties?.get(key) as T?

    init {
        require(type != SplittingStrategy.Unknown) { "Cut point type can not be ${SplittingStrategy.Unknown.id}" }
    }

    /**
     * Equality compares only the region, so points with the same start and end but different types
     * count as equal. distinct() in selectCuts depends on this.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CutPoint) return false
        return other.start == start && other.end == end
    }

    /**
     * Uses the same two fields as equals. For example, start 2 and end 5 give 31 * 2 + 5 = 67.
     */
    override fun hashCode(): Int = 31 * start + end
}
