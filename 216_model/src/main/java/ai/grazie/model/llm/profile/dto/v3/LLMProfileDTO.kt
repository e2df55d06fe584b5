package ai.grazie.model.llm.profile.dto.v3

import ai.grazie.model.llm.profile.LLMProfileID
import kotlinx.serialization.Serializable

/**
 * @param id LLM profile unique identifier.
 * @param features Features enabled for the LLM profile.
 * @param chatDefinition Chat model definition.
 * @param completionDefinition Completion model definition.
 * @param deprecated Flag to indicate if LLM profile is deprecated.
 * @param contextLimit Context limit for LLM profile.
 * @param experimental Flag to indicate if LLM profile is experimental.
 */
@Serializable
public data class LLMProfileDTO(
  val id: LLMProfileID,
  val features: Array<String>,
  val chatDefinition: ChatDefinitionDTO?,
  val completionDefinition: CompletionDefinitionDTO?,
  val deprecated: Boolean,
  val contextLimit: Int?,
  val experimental: Boolean,
)
