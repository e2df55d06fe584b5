/*
 * Serializable description of one code-engine sample: a text offset, a splitting-strategy id, a
 * language name, the engine version (stored under the "ce-version" key) and optional
 * postprocessing, which defaults to null.
 */
package ai.grazie.code.features.common.completion.samples

import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.files.model.Language

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CodeEngineSamplePayloadJson(
  val offset: Int,
  val type: String,
  val language: String,
  @SerialName("ce-version")
  val codeEngineVersion: String,
  val postprocessing: String? = null) {
  companion object {
    /**
     * Placeholder payload: offset -1 and "Unknown" markers for strategy, language and version.
     */
    val DEFAULT = CodeEngineSamplePayloadJson(
      offset = -1,
      type = SplittingStrategy.Unknown.id,
      language = Language.Unknown.name,
      codeEngineVersion = "Unknown"
    )
  }
}
