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
     * The summary of [history]: a request for a TLDR of it and the LLM's answer, which is asked
     * for with no tools offered.
     */
    protected suspend fun LocalAgentLLMWriteSession.summary(history: List<Message>): List<Message> {
        val system = prompt.messages.filterIsInstance<Message.System>()
        rewritePrompt { prompt -> prompt.withMessages { system + history } }
        updatePrompt { user(SUMMARIZE_IN_TLDR) }
        val answer = requestLLMWithoutTools()
        return listOf(Message.User(SUMMARIZE_IN_TLDR), answer)
    }

    private fun Message.isSummaryRequest() = this is Message.User && content == SUMMARIZE_IN_TLDR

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
