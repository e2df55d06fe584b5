package ai.grazie.code.indexing.model

import kotlinx.serialization.Serializable

/** How a document is laid out before it is embedded. */
@Serializable
enum class EmbeddingPromptStyle { DEFAULT, TASK_TITLE }
