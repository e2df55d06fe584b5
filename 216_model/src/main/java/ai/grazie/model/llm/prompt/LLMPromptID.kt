package ai.grazie.model.llm.prompt

import kotlinx.serialization.Serializable

/** Names the purpose of an LLM request, under which the platform reports its use. */
@Serializable
@JvmInline
public value class LLMPromptID(public val id: String)
