package ai.grazie.code.features.common.completion.context.picker

import ai.grazie.DataHolder
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.scorer.MetricKey

/** Chooses the contexts to send from the scored ones. */
interface ContextPicker<Path> {
    fun pick(contexts: List<CollectedContext<Path>>): List<CollectedContext<Path>>
}

/** The picker that chose a context. */
object PickerKey : DataHolder.Key<ContextPicker<*>>()

/** The contexts that any of [pickers] chooses, in the pickers' order, each once and marked by its first picker. */
fun <Path> List<CollectedContext<Path>>.pick(pickers: List<ContextPicker<Path>>): List<CollectedContext<Path>> {
    val picked = LinkedHashSet<CollectedContext<Path>>()
    pickers.forEach { picker ->
        picker.pick(this).forEach { if (picked.add(it)) it[PickerKey] = picker }
    }
    return picked.toList()
}

private object AllContextPicker : ContextPicker<Any?> {
    override fun pick(contexts: List<CollectedContext<Any?>>): List<CollectedContext<Any?>> = contexts
}

/** The picker that takes every context. */
@Suppress("UNCHECKED_CAST")
fun <Path> allContextPicker(): ContextPicker<Path> = AllContextPicker as ContextPicker<Path>

/**
 * Takes the contexts whose [metricKey] is at least [threshold], the first [preSortLimit] of them, sorted by the
 * metric from the highest, and of those the first [postSortLimit]. A null bound does not limit.
 */
class MetricFilteringSortingPicker<Path>(
    val metricKey: MetricKey<Double>,
    val threshold: Double? = null,
    val preSortLimit: Int? = null,
    val postSortLimit: Int? = null,
) : ContextPicker<Path> {
    override fun pick(contexts: List<CollectedContext<Path>>): List<CollectedContext<Path>> =
        contexts.asSequence()
            .filter { context -> context[metricKey]?.let { threshold == null || it >= threshold } == true }
            .take(preSortLimit ?: Int.MAX_VALUE)
            .sortedByDescending { it[metricKey] }
            .take(postSortLimit ?: Int.MAX_VALUE)
            .toList()
}

/** Takes the contexts of [type], sorted by [comparator] when given, and of those the first [limit]. */
class ByContextTypePicker<Path>(
    val type: ContextType,
    val limit: Int? = null,
    val comparator: Comparator<CollectedContext<Path>>? = null,
) : ContextPicker<Path> {
    override fun pick(contexts: List<CollectedContext<Path>>): List<CollectedContext<Path>> =
        contexts.filter { it.type == type }.let { if (comparator == null) it else it.sortedWith(comparator) }.take(limit ?: Int.MAX_VALUE)
}
