package ai.grazie.code.agents.core.tools

/**
 * What the LLM is told about a tool: its [name], [description] and parameters.
 */
public data class ToolDescriptor(
    val name: String,
    val description: String,
    val requiredParameters: List<ToolParameterDescriptor<*>> = emptyList(),
    val optionalParameters: List<ToolParameterDescriptor<*>> = emptyList(),
)
