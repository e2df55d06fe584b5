package ai.grazie.code.agents.core.tools

/**
 * One parameter of a tool: its [name], the [description] shown to the LLM, its [type] and an optional [default].
 */
public data class ToolParameterDescriptor<T>(
    val name: String,
    val description: String,
    val type: ToolParameterType<T>,
    val default: T? = null,
)
