package ai.grazie.code.ml.fuzzy.resolve.dataset.llm

import kotlinx.serialization.Serializable

/**
 * Data class that holds information about definition.
 *
 * @param definitionFilePath - path of file where definition was found
 * @param definitionLines - source code lines of definition
 */
@Serializable
data class LLMDefinitionInfo(
    val definitionFilePath: String,
    val caretOffset: Int,
    val definitionLine: Int,
    val definitionColumn: Int,
    val definitionLanguage: String,
    val isIJDefinition: Boolean?,
    val definitionLines: List<String>,
    val definitionReturnLines: List<String>
)
