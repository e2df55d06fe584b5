package ai.grazie.nlp.langs

import kotlinx.serialization.Serializable

/**
 * A natural language, by its ISO 639 code; APIs write it as that string.
 */
@Serializable
@JvmInline
value class Language(val iso: String)
