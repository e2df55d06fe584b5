package ai.grazie.code.features.summarize.model

import kotlinx.serialization.Serializable

/** The [summary] of a whole content, focused on [query] when one was given. */
@Serializable
public data class ContentSummary(
    override val summary: String,
    val relevanceScore: Double? = null,
    val query: String? = null,
) : Summary
