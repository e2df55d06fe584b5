package ai.grazie.code.features.common.completion

import ai.grazie.model.jet.Context
import ai.grazie.model.nlp.encoder.TextEncoder

/** The parameters of a Jet completion task after the token budget: prefix, suffix, file path and context. */
internal data class JetTaskParameters(
    val prefix: String,
    val suffix: String,
    val filepath: String?,
    val context: Context,
)

/** The tokens of one [text]. */
internal fun TextEncoder.encodeAsTokens(text: String): List<String> = encodeAsTokens(listOf(text)).single()
