/*
 * Runs a web search as a remote task and returns the result as markdown text. execute calls
 * search, which sends the query and limit, joins the streamed output and decodes it as JSON. It
 * then passes the decoded result to content for formatting.
 */
package ai.grazie.code.features.websearch

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskDescriptor
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskParams
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.webSearch.WebSearchTaskResult
import ai.grazie.utils.text
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.json.Json

class WebSearchFeature(private val tasks: SuspendableTasksService) : AiCodeFeature {
    /**
     * Lenient decoder: fields in the task result that WebSearchTaskResult does not declare are
     * skipped instead of failing the decoding.
     */
    private val json = Json {
        this.ignoreUnknownKeys = true
        this.allowStructuredMapKeys = true
    }

    suspend fun execute(query: String, maxResults: Int = 5): String {
        val results = search(query, maxResults)
        return content(results, query)
    }

    private fun content(result: WebSearchTaskResult, query: String): String {
        return text {
            markdown {
                +"Here is the information that has been found in Web for the query:"
                blockquote(text = query)

                // The summarized answer is written only when the task returned one; a null answer
                // leaves just the quoted query and the excerpts.
                result.answer?.also { +it }

                for (chunk in result.results) {
                    +"URL:"
                    +chunk.url

                    +"Title:"
                    +chunk.title

                    +"Content:"
                    +chunk.content

                    chunk.publishedDate?.also {
                        +"Published Date:"
                        +it
                    }
                }
            }
        }
    }

    /**
     * execute always passes its own limit, so this default of 10 does not apply on that path.
     */
    private suspend fun search(query: String, maxResults: Int = 10): WebSearchTaskResult {
        val call = WebSearchTaskDescriptor.createCallData(
            input = WebSearchTaskParams(query, maxResults)
        )

        // The task streams the JSON result in chunks; join them before decoding
        val result = tasks.execute(call)
            .text { it.content }

        // Malformed or incomplete JSON makes decodeFromString throw, and the error propagates out
        // of execute.
        return json.decodeFromString(result)
    }
}
