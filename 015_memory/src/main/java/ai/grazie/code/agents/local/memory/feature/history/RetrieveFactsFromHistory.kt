/*
 * Compresses an agent's history into LLM-written facts, one summary request and answer per
 * concept, and recognises its own requests so later compressions can keep them.
 */
package ai.grazie.code.agents.local.memory.feature.history

import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMWriteSession
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.grazie.code.agents.local.memory.model.Concept
import ai.grazie.code.agents.local.memory.model.FactType
import ai.jetbrains.code.prompt.message.Message

/** The history becomes the facts it holds about each of the [concepts], as the LLM retrieves them. */
public class RetrieveFactsFromHistory(public vararg val concepts: Concept) : HistoryCompressionStrategy() {
    /**
     * Example: with two concepts, a non-empty history becomes four messages, each concept's
     * request followed by the LLM's answer.
     */
    override suspend fun summarize(session: LocalAgentLLMWriteSession, history: List<Message>): List<Message> =
        if (history.isEmpty()) emptyList() else concepts.flatMap { session.summary(history, it.request()) }

    /**
     * Matching is by exact text, so changing a concept makes its earlier requests unrecognised.
     */
    override fun isSummaryRequest(content: String): Boolean = concepts.any { it.request() == content }

    private fun Concept.request(): String = when (factType) {
        FactType.SINGLE -> "$description\nAnswer with the one fact about \"$keyword\" that the conversation above establishes."
        FactType.MULTIPLE -> "$description\nAnswer with the facts about \"$keyword\" that the conversation above establishes, one per line."
    }
}
