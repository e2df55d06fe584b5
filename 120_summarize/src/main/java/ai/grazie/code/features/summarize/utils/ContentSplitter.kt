package ai.grazie.code.features.summarize.utils

import ai.grazie.code.features.summarize.model.SummarizationLLMProfile

/**
 * Splits content into chunks of the [profile]'s chunk size, each starting the profile's overlap
 * before the end of the one before; at most the profile's number of chunks, so the rest of a
 * longer content is left out.
 */
public class ContentSplitter(private val profile: SummarizationLLMProfile) {
    public fun splitContent(content: String): List<String> {
        val chunks = mutableListOf<String>()
        var start = 0
        while (chunks.size < profile.numberOfChunks) {
            val end = minOf(start + profile.chunkSize, content.length)
            chunks += content.substring(start, end)
            if (end == content.length) break
            start = end - profile.chunkOverlap
        }
        return chunks
    }
}
