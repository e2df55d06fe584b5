/*
 * Runs a web search through a suspendable tasks service and returns the results as prompt text.
 * execute calls search, which sends the query and result limit as a task call and parses the
 * gathered JSON into a result. content then puts a header that quotes the query before the
 * result's string form.
 */
package ai.grazie.code.features.websearch

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskDescriptor
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskParams
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.webSearch.WebSearchTaskResult
import ai.grazie.utils.json.JSON
import ai.grazie.utils.text
import ai.jetbrains.code.prompt.text.text

class WebSearchFeature(private val tasks: SuspendableTasksService) : AiCodeFeature {
    /**
     * search is private and only called here with maxResults passed, so its default of 10 never
     * applies; callers get 5 unless they pass a value.
     */
    suspend fun execute(query: String, maxResults: Int = 5): String = search(query, maxResults).content(query)

    private fun WebSearchTaskResult.content(query: String): String = text {
        +"Web search results for \"$query\":"
        +this@content.toString()
    }

    // Collects the streamed task output into one JSON string and parses it into the result model.
    private suspend fun search(query: String, maxResults: Int = 10): WebSearchTaskResult {
        val response = tasks.execute(
            WebSearchTaskDescriptor.createCallData(WebSearchTaskParams(query, maxResults))
        ).text { it.content }
        return JSON.Default.parse(WebSearchTaskResult.serializer(), response)
    }
}
