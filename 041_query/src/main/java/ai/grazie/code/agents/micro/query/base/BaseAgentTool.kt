/*
 * Wraps a BaseAgentQuery as a tool that a caller invokes with serialized arguments. Subclasses
 * supply only the name and description. Incoming JSON is decoded into Args through argsSerializer,
 * and the descriptor advertises which of those fields are required. doExecute then forwards the
 * decoded values to agent.execute, converting the path string into the provider's Path type on the
 * way.
 */
package ai.grazie.code.agents.micro.query.base

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.micro.query.model.AgentQueryEffort
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

abstract class BaseAgentTool<Path : Any>(
    val agent: BaseAgentQuery<Path>,
    private val serialization: FileSystemProvider.Serialization<Path>,
) : SimpleTool<BaseAgentTool.Args>() {
    /**
     * Fields left out of the input take these defaults: path and context become null, and effort
     * becomes MEDIUM, the same default the descriptor advertises.
     */
    @Serializable
    data class Args(
        val query: String,
        val path: String? = null,
        val effort: AgentQueryEffort = AgentQueryEffort.MEDIUM,
        val context: String? = null,
    ) : Tool.Args

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    protected abstract val toolName: String
    protected abstract val toolDescription: String

    /**
     * Built lazily because a subclass's overrides of toolName and toolDescription are not
     * initialized until after this base constructor runs, so reading them eagerly here could see
     * null.
     */
    override val descriptor: ToolDescriptor by lazy {
        ToolDescriptor(
            name = toolName,
            description = toolDescription,
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "query",
                    description = "The query to execute",
                    type = ToolParameterType.String,
                ),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = "Absolute path to focus the search on",
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "effort",
                    description = "Effort level for the query",
                    type = ToolParameterType.Enum(
                        entries = AgentQueryEffort.entries,
                        serialization = AgentQueryEffort.serializer(),
                    ),
                    default = AgentQueryEffort.MEDIUM,
                ),
                ToolParameterDescriptor(
                    name = "context",
                    description = "Additional context for the query",
                    type = ToolParameterType.String,
                ),
            ),
        )
    }

    /**
     * A null path stays null, and any other value is parsed as an absolute path by
     * fromAbsoluteString. The agent's string result becomes the tool output unchanged.
     */
    override suspend fun doExecute(args: Args): String {
        return agent.execute(
            query = args.query,
            context = args.context,
            effort = args.effort,
            path = args.path?.let { serialization.fromAbsoluteString(args.path) },
        )
    }
}
