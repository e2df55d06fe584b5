/*
 * Describes one context file for a completion feature, serializable through kotlinx.serialization.
 */
package ai.grazie.code.features.common.completion.samples

import kotlinx.serialization.Serializable

/**
 * Only picker may be null.
 */
@Serializable
data class AiCompletionFeatureContextJson(
  val path: String,
  val content: String,
  val language: String,
  val origin: String,
  val picker: String?,
)
