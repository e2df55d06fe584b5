package ai.grazie.code.indexing.model.search

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import kotlinx.serialization.Serializable

/** An item of a search pipeline that can be re-scored. */
interface PipelineSearchResult<T : PipelineSearchResult<T>> {
    val score: Double
    val content: String?

    /** Results with the same key are alternatives of each other (the same file), for merging. */
    val groupingKey: String

    fun withScore(score: Double): T
}

/** A found item: where it is, how well it matches (higher is closer) and which index it comes from. */
@Serializable
data class SearchResultWithType(
    val sourcePosition: SourcePosition,
    val score: Double,
    val type: IndexItemType,
)

/** A found item with its text, when it could be read, and the address it was read from. */
@Serializable
data class SearchResultWithContent(
    val result: SearchResultWithType,
    override val content: String?,
    val sourceUrl: String? = null,
) : PipelineSearchResult<SearchResultWithContent> {
    override val score: Double get() = result.score
    val sourcePosition: SourcePosition get() = result.sourcePosition
    override val groupingKey: String get() = result.sourcePosition.relativePath

    override fun withScore(score: Double): SearchResultWithContent = copy(result = result.copy(score = score))
}

/** Restricts a search; no restriction is defined yet. */
@Serializable
class SearchFilter

/** Where a search is made from; no context is defined yet. */
@Serializable
class SearchContext

@Serializable
data class SearchParams(val filter: SearchFilter? = null, val context: SearchContext? = null)

@Serializable
data class IndexedRepository(val id: String, val displayName: String? = null)

class IndexNotFoundException(message: String, cause: Throwable? = null) : Exception(message, cause)
