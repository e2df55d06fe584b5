/*
 * Extends the library's OpenAI profile ID lists with two extra chat IDs, grouped as Chat,
 * Completion and Embedding. Each group's all list puts its own extras before the library's
 * entries; Completion and Embedding add none.
 */
package ai.grazie.llm.profile.ids

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs

object OpenAIProfileIDsExtended {
    object Chat {
        val GPT5_2 = LLMProfileID("openai-gpt-5-2")
        val GPT5_2_Mini = LLMProfileID("openai-gpt-5-2-mini")

        val allPrivate: List<LLMProfileID> = listOf(
            GPT5_2,
            GPT5_2_Mini,
        )

        val all = allPrivate + OpenAIProfileIDs.Chat.all
    }

    object Completion {
        val allPrivate: List<LLMProfileID> = listOf()

        val all = allPrivate + OpenAIProfileIDs.Completion.all
    }

    object Embedding {
        val allPrivate: List<LLMProfileID> = listOf()

        val all = allPrivate + OpenAIProfileIDs.Embedding.all
    }

    /**
     * Top-level extras join the three groups' extras, so here only the two chat IDs, which all
     * then places ahead of OpenAIProfileIDs.all.
     */
    val allPrivate: List<LLMProfileID> =
        Chat.allPrivate + Completion.allPrivate + Embedding.allPrivate

    val all = allPrivate + OpenAIProfileIDs.all
}
