package ai.grazie.code.agents.local.dsl.extensions

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMWriteSession
import ai.grazie.code.agents.tools.registry.prompts.SUMMARIZE_IN_TLDR
import ai.jetbrains.code.prompt.message.Message

/**
 * How a history that grew too big is made shorter. The system messages stay as they are; with
 * `preserveMemory`, so do the summaries that earlier compressions wrote.
 */
public abstract class HistoryCompressionStrategy {
    /** Makes the history of [session] shorter. */
    public suspend fun compress(session: LocalAgentLLMWriteSession, preserveMemory: Boolean) {
        val messages = session.prompt.messages
        val kept = messages.filterIndexed { index, message ->
            message is Message.System || preserveMemory && (message.isSummaryRequest() || messages.getOrNull(index - 1)?.isSummaryRequest() == true)
        }
        val summaries = summarize(session, messages.filter { it !in kept })
        session.rewritePrompt { prompt -> prompt.withMessages { kept + summaries } }
    }

    /** The messages that stand for [history]: summaries of it, written by the LLM in [session]. */
    protected abstract suspend fun summarize(session: LocalAgentLLMWriteSession, history: List<Message>): List<Message>

    /**
     * The summary of [history]: the [request] for it, a TLDR unless told otherwise, and the LLM's
     * answer, which is asked for with no tools offered.
     */
    protected suspend fun LocalAgentLLMWriteSession.summary(history: List<Message>, request: String = SUMMARIZE_IN_TLDR): List<Message> {
        val system = prompt.messages.filterIsInstance<Message.System>()
        rewritePrompt { prompt -> prompt.withMessages { system + history } }
        updatePrompt { user(request) }
        val answer = requestLLMWithoutTools()
        return listOf(Message.User(request), answer)
    }

    /** Whether [content] is a request for a summary that this strategy makes. */
    protected open fun isSummaryRequest(content: String): Boolean = content == SUMMARIZE_IN_TLDR

    private fun Message.isSummaryRequest() = this is Message.User && isSummaryRequest(content)

    /** The whole history becomes one summary. */
    public object WholeHistory : HistoryCompressionStrategy() {
        override suspend fun summarize(session: LocalAgentLLMWriteSession, history: List<Message>): List<Message> =
            if (history.isEmpty()) emptyList() else session.summary(history)
    }

    /** Every [chunkSize] messages of the history become a summary. */
    public class Chunked(public val chunkSize: Int) : HistoryCompressionStrategy() {
        override suspend fun summarize(session: LocalAgentLLMWriteSession, history: List<Message>): List<Message> =
            history.chunked(chunkSize).flatMap { session.summary(it) }
    }
}
