/*
 * Holds one code-engine sample as a serializable JSON payload, with its offset, type, language,
 * engine version, context-collection time in milliseconds, and flags for an ambiguous offset or a
 * failure.
 */
package ai.grazie.code.features.common.completion.samples

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CodeEngineSampleAndContextsPayloadJson(
    val offset: Int,
    val type: String,
    val language: String,
    @SerialName("ce-version") val codeEngineVersion: String,
    @SerialName("duration-ms") val collectingContextsDurationMs: Long,
    @SerialName("ambiguous-offset") val ambiguousOffset: Boolean = false,
    @SerialName("failed") val failed: Boolean = false,
)
