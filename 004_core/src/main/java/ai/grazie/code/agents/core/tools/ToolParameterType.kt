package ai.grazie.code.agents.core.tools

import kotlinx.serialization.KSerializer

/**
 * The type of a tool parameter, as it is offered to the LLM.
 */
public sealed class ToolParameterType<T>(public val name: kotlin.String) {
    public data object String : ToolParameterType<kotlin.String>("STRING")
    public data object Integer : ToolParameterType<Int>("INT")
    public data object Float : ToolParameterType<Double>("FLOAT")
    public data object Boolean : ToolParameterType<kotlin.Boolean>("BOOLEAN")

    /** One of the [entries], written by their [serialization]. */
    public data class Enum<E : kotlin.Enum<E>>(
        val entries: kotlin.collections.List<E>,
        val serialization: KSerializer<E>,
    ) : ToolParameterType<E>("ENUM")

    /** A list whose items are of [itemsType]. */
    public data class List<T>(val itemsType: ToolParameterType<T>) : ToolParameterType<kotlin.collections.List<T>>("ARRAY")
}
