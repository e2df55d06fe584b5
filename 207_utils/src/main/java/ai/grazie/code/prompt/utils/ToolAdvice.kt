package ai.grazie.code.prompt.utils

/**
 * Guidance for using a specific tool.
 *
 * @property toolName The name of the tool
 * @property description The description of the tool
 * @property usage The usage of the tool
 * @property bestPractices The best practices for using the tool
 */
data class ToolAdvice(
    val toolName: String,
    val description: String,
    val usage: String,
    val bestPractices: List<String> = emptyList()
)
