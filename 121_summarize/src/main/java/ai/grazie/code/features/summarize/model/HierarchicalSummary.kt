/*
 * Serializable summary node that nests child summaries under its own text, tagged with an integer
 * level.
 */
package ai.grazie.code.features.summarize.model

import kotlinx.serialization.Serializable

@Serializable
public data class HierarchicalSummary(
    override val summary: String,
    val children: List<Summary>,
    val level: Int,
) : Summary
