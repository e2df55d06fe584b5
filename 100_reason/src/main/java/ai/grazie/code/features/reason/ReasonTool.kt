/*
 * Adapts a ReasonFeature to the Tool interface under the name agent_reason. The descriptor
 * declares two required string parameters, the generated Args serializer decodes them, and execute
 * forwards query and context to the feature and wraps its result as text. Nothing is kept besides
 * the feature reference.
 */
package ai.grazie.code.features.reason

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.jetbrains.code.prompt.text.text

import kotlinx.serialization.Serializable

/**
 * Holds only the supplied feature; each call to execute delegates to it.
 */
class ReasonTool(
    val feature: ReasonFeature
) : Tool<ReasonTool.Args, ToolResult.Text>() {

    /**
     * Property names must match the parameter names in descriptor, because the kotlinx serializer
     * maps fields by property name; neither has a default, so both must be present.
     */
    @Serializable
    data class Args(
        val query: String,
        val context: String
    ) : Tool.Args

    override val argsSerializer = Args.serializer()

    /**
     * Both parameters are required strings, matching the non-nullable String fields of Args.
     */
    override val descriptor = ToolDescriptor(
        name = "agent_reason",
        description = text {
            +"This tool executes an advanced reasoning agent designed to process and answer complex queries using the provided context."
            +"It examines the given problem statement ('query') and logically evaluates the accompanying background information ('context') to generate a clear, concise answer or transformed output."
            +"The function is optimal for tasks where a detailed and accurate reasoning process is required, particularly when synthesizing information from multiple data points."
            +"It should be used exclusively for rational problem-solving and data transformation tasks and does not handle database operations, narrative content creation, or artistic generation."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "query",
                description = text {
                    +"A detailed question or problem statement that requires logical reasoning."
                    +"The query should clearly outline the issue or inquiry you need addressed."
                },
                type = ToolParameterType.String
            ),
            ToolParameterDescriptor(
                name = "context",
                description = text {
                    +"Additional background information or relevant facts that support the reasoning process."
                    +"Provide all pertinent details that could influence the solution."
                },
                type = ToolParameterType.String,
            )
        )
    )

    override suspend fun execute(args: Args): ToolResult.Text {
        // Query goes first and context second; both are strings, so the compiler would not catch a
        // swap.
        return ToolResult.Text(feature.execute(args.query, args.context))
    }
}
