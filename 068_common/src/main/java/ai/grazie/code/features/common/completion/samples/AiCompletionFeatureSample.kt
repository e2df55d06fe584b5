/*
 * Ties a file path and offset to a sample type and its text parts.
 */
package ai.grazie.code.features.common.completion.samples

import java.nio.file.Path

/**
 * postprocessing defaults to null, so callers may leave it out.
 */
data class AiCompletionFeatureSample(
  val path: Path,
  val offset: Int,
  val type: String,
  val parts: AiCompletionFeatureSamplePrefixMiddleSuffix,
  val postprocessing: String? = null,
)
