package ai.grazie.code.indexing.model.profile

import ai.grazie.model.llm.profile.LLMProfileID

/** The profiles of the models that the index server serves itself. */
object EmbarkLLMProfileIDs {
    object Qwen3 {
        val medium = LLMProfileID("embark-qwen3-embedding-4b")
    }
}
