package ai.jetbrains.code.prompt.llm

import kotlinx.serialization.Serializable

/** Who serves a model. */
@Serializable
public enum class LLMProvider { OpenAI, Google, Anthropic }

/** A model that prompts are sent to, named by its [id]. */
@Serializable
public data class LLModel(val provider: LLMProvider, val id: String)
