/*
 * Pairs a summarization model with chunking defaults; a profile is either the fixed flash-lite
 * preset or any supplied model.
 */
package ai.grazie.code.features.summarize.model

import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLModel

sealed interface SummarizationLLMProfile {
    val model: LLModel
    /**
     * Both variants keep these defaults, since neither overrides them.
     */
    val chunkOverlap: Int get() = 500
    val chunkSize: Int get() = 50000
    val numberOfChunks: Int get() = 10

    data object GeminiFlashLite: SummarizationLLMProfile {
        override val model: LLModel = JetBrainsAIModels.Google.flashLite2_0
    }

    data class Model(override val model: LLModel): SummarizationLLMProfile
}
