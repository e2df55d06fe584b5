package ai.grazie.code.indexing.model.rerank

import kotlinx.serialization.Serializable

/** A ranking model: scores how well each candidate text answers a query. */
interface RankingProvider {
    suspend fun rerank(request: RankingRequest): RankingResponse
}

@Serializable
data class RankingRequest(val query: String, val candidates: List<String>)

/** The scores of the candidates, each by its index in the request; a candidate may be left out. */
@Serializable
data class RankingResponse(val scores: List<RankedCandidate>)

@Serializable
data class RankedCandidate(val index: Int, val relevanceScore: Double)
