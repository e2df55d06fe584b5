/*
 * Serializable record pairing a chunk's summary with its source text and position index.
 */
package ai.grazie.code.features.summarize.model

import kotlinx.serialization.Serializable

@Serializable
data class ChunkSummary(
  override val summary: String,
  val content: String,
  val index: Int,
) : Summary
