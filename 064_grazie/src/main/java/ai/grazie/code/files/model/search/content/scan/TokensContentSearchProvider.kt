/*
 * Finds content containing every non-blank query token and reports, per content, at most one
 * range: the shortest stretch that holds one occurrence of each token. search builds a matcher
 * closure that, when ignoreCase is set, lowercases both tokens and content, records every
 * occurrence of each distinct token, and hands those to findMinimalSpans. The matcher is passed to
 * scan.search with the path and filter.
 */
package ai.grazie.code.files.model.search.content.scan

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class TokensContentSearchProvider<Path>(
    val scan: ContentSearchProvider.Scan<Path>,
    private val ignoreCase: Boolean = true
) : ContentSearchProvider.Tokens<Path> {
    private data class TokenOccurrence(val token: String, val start: Int, val end: Int)

    override suspend fun search(query: List<String>, path: Path, filter: TraversalFilter<Path>): Flow<ContentSearchProvider.ContentMatch<Path>> {
        if (query.isEmpty()) return emptyFlow()

        /**
         * Blank tokens are dropped, so a query of only blanks returns an empty flow at the check
         * below.
         */
        val tokens = query.filter { it.isNotBlank() }
            .map { if (ignoreCase) it.lowercase() else it }
        val distinctQueryTokens = tokens.toSet()

        if (distinctQueryTokens.isEmpty()) return emptyFlow()

        val matcher = { content: String ->
            val contentForSearch = if (ignoreCase) content.lowercase() else content
            val allOccurrences = mutableListOf<TokenOccurrence>()

            distinctQueryTokens.forEach { token ->
                var startIndex = 0
                while (startIndex < contentForSearch.length) {
                    val index = contentForSearch.indexOf(token, startIndex)
                    if (index == -1) break
                    allOccurrences.add(TokenOccurrence(token, index, index + token.length))
                    // Advancing by one rather than by token length keeps overlapping hits, e.g.
                    // "aa" in "aaa" is found at 0 and 1.
                    startIndex = index + 1
                }
            }

            // Check if all required tokens are present in the found occurrences
            val foundTokens = allOccurrences.map { it.token }.toSet()
            if (foundTokens != distinctQueryTokens) {
                // A content missing any token yields no ranges at all.
                emptyList<DocumentProvider.DocumentRange>()
            } else {
                findMinimalSpans(allOccurrences, distinctQueryTokens).map { pair ->
                    DocumentProvider.DocumentRange(
                        Documents.toPosition(pair.first, content),
                        Documents.toPosition(pair.second, content)
                    )
                }
            }
        }

        return scan
            .search(matcher, path, filter)
    }

    /**
     * Sliding-window minimum cover over occurrences sorted by start; for tokens a, b in "a b a"
     * the windows [a@0,b@2] and [b@2,a@4] both have length 3, and the first, 0..3, is kept.
     */
    private fun findMinimalSpans(occurrences: List<TokenOccurrence>, requiredTokens: Set<String>): List<Pair<Int, Int>> {
        if (occurrences.isEmpty() || requiredTokens.isEmpty()) {
            return emptyList()
        }

        val sortedOccurrences = occurrences.sortedBy { it.start }
        var minSpan: Pair<Int, Int>? = null
        var minLength = Int.MAX_VALUE

        var left = 0
        val windowCounts = mutableMapOf<String, Int>()

        for (right in sortedOccurrences.indices) {
            val rightOcc = sortedOccurrences[right]
            windowCounts[rightOcc.token] = windowCounts.getOrDefault(rightOcc.token, 0) + 1

            while (windowCounts.keys.containsAll(requiredTokens)) {
                val leftOcc = sortedOccurrences[left]
                // The end is the window's largest end, not the right occurrence's end, because
                // "abc"@0..3 outlasts "b"@1..2.
                val spanEnd = (left..right).maxOf { sortedOccurrences[it].end }
                val currentLength = spanEnd - leftOcc.start

                // The strict comparison keeps the leftmost span on ties.
                if (currentLength < minLength) {
                    minLength = currentLength
                    minSpan = leftOcc.start to spanEnd
                }

                val leftToken = leftOcc.token
                windowCounts[leftToken] = windowCounts.getOrDefault(leftToken, 0) - 1
                if (windowCounts[leftToken] == 0) {
                    windowCounts.remove(leftToken)
                }
                left++
            }
        }

        return if (minSpan != null) listOf(minSpan) else emptyList()
    }

    /**
     * Also returns default when the stored value is null.
     */
    private fun <K, V> Map<K, V>.getOrDefault(key: K, default: V): V = get(key) ?: default
}
