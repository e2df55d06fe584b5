package ai.grazie.code.indexing.advsearch.pipeline

import kotlinx.serialization.Serializable

/** One record of a search run: the step or call, its query and its timings and counts. */
@Serializable
data class SearchPipelineTrace(
    val name: String,
    val value: String,
    val extraInfo: Map<String, Long> = emptyMap(),
    val indexDescriptor: String? = null,
    val revision: String? = null,
)
