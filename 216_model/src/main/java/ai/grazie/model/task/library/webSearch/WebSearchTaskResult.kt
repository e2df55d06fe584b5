package ai.grazie.model.task.library.webSearch

import kotlinx.serialization.Serializable

/** What a web search found: a summarized [answer], if any, and the pages it [results] in. */
@Serializable
public data class WebSearchTaskResult(val answer: String? = null, val results: List<Chunk> = emptyList()) {
    /** A found page: its [url], [title], the relevant [content] and when it was published. */
    @Serializable
    public data class Chunk(val url: String, val title: String, val content: String, val publishedDate: String? = null)
}
