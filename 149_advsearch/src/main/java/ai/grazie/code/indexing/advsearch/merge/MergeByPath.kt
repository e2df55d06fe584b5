package ai.grazie.code.indexing.advsearch.merge

import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.model.search.SearchResultWithContent

/**
 * Merges and diversifies search results by path.
 * First, it groups results with a positive score by path, keeping their original order within each path.
 * Then, it repeatedly takes the first result of every path, ordered by their position in the original list.
 * Results with a zero score are appended at the end.
 *
 * @param candidates The list of search results with content to merge and diversify.
 * @param topK The maximum number of results to return. If null, all results are returned.
 */
fun mergeByPath(candidates: List<SearchResultWithContent>, topK: Int?): List<SearchResultWithContent> {
    return mergeByKey(candidates, topK)
}

fun <T : PipelineSearchResult<T>> mergeByKey(candidates: List<T>, topK: Int?): List<T> {
    // Results with a negative score match neither this filter nor the zero-score one below, so
    // they are never returned.
    val candidatesWithScore = candidates.filter { it.score > 0.0 }
    val paths =
        candidatesWithScore.groupBy { it.groupingKey }.mapValues { it.value.toMutableList() }.toMutableMap()

    val res = mutableListOf<T>()
    while (paths.isNotEmpty()) {
        // Each round takes the head of every path, sorted by original position. With a1, a2, b1
        // where a1 and a2 share a path, rounds give a1, b1, then a2.
        val onTop = paths.map { it.value.first() }.sortedBy { candidates.indexOf(it) }
        paths.keys.toList().forEach { paths[it]?.removeFirst() }
        res.addAll(onTop)
        paths.keys.toList().forEach { key ->
            if (paths[key]?.isEmpty() == true) {
                paths.remove(key)
            }
        }
    }

    val remainingCandidates = candidates.filter { it.score == 0.0 }
    res.addAll(remainingCandidates)
    // Null topK keeps every result.
    return res.take(topK ?: candidates.size)
}
