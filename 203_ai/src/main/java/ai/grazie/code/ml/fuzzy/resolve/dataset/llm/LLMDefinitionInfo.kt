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

/** A call, the source lines around it and the imports of its file, with the candidate definitions. */
@Serializable
data class LLMFuzzyResolveDataPoint(
    val usageFilePath: String,
    val usageOffset: Int,
    val usageLine: Int,
    val usageColumn: Int,
    val usageLanguage: String,
    val usageCalledValue: String,
    val usageLines: List<String>,
    val usagesImports: List<String>,
    val definitions: List<LLMDefinitionInfo>,
)
