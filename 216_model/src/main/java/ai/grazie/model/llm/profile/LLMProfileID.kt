package ai.grazie.model.llm.profile

import kotlinx.serialization.Serializable

/** Names an LLM profile of the AI platform: a model with its settings. */
@Serializable
@JvmInline
public value class LLMProfileID(public val id: String)
