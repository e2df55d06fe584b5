package ai.grazie.code.agents.ideformer.model

import kotlinx.serialization.Serializable

/**
 * Value class representing an OpenAI API Key.
 *
 * @property value The underlying OpenAI API key.
 */
@JvmInline
@Serializable
public value class OpenAIAPIKey private constructor(public val value: String) {
    init {
        // The key ends in a fixed-length suffix and starts with an "sk-" prefix.
        require(value.takeLast(SUFFIX_LENGTH).matches(SUFFIX_REGEX)) {
            "Malformed OpenAI API key!"
        }

        // What precedes the suffix must be "sk-", optionally followed by segments ending in a
        // dash. A key shorter than 156 characters already fails the suffix check.
        require(value.dropLast(SUFFIX_LENGTH).matches(PREFIX_REGEX)) {
            "Malformed OpenAI API key!"
        }
    }

    private companion object {
        /**
         * 74 + 8-character marker + 74 = 156 characters, which must equal SUFFIX_LENGTH.
         */
        private const val SUFFIX_PATTERN = """^[\w-]{74}T3BlbkFJ[\w-]{74}$"""
        private val SUFFIX_REGEX = Regex(SUFFIX_PATTERN)
        private const val SUFFIX_LENGTH = 156

        private const val PREFIX_PATTERN = """^sk-(?:[\w-]+(?:-*[\w-]+)*-)?$"""
        private val PREFIX_REGEX = Regex(PREFIX_PATTERN)
    }
}
