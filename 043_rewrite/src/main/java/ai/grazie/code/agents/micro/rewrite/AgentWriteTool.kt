/*
 * Exposes an AgentWrite agent as a tool that changes the file system according to a query. The
 * caller's arguments are decoded into Args, the path string is turned into the file system's Path
 * type, and both go to the agent, whose string result is the tool's output.
 */
package ai.grazie.code.agents.micro.rewrite

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class AgentWriteTool<Path>(
    val agent: AgentWrite<Path>,
    val serialization: FileSystemProvider.Serialization<Path>,
) : SimpleTool<AgentWriteTool.Args>() {


    /**
     * The property names match the parameter names declared in the descriptor, so arguments sent
     * under those names decode into these fields.
     */
    @Serializable
    data class Args(val query: String, val path: String) : Tool.Args


    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Both parameters are listed as required and none as optional, so every call must carry a
     * query and a path.
     */
    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "agent-write",
        description = "Runs an agent to perform changes on file system in accordance with the provided query. " +
            "Such changes may include rewriting code, adding files, creating folders, etc.",
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "query",
                description = "The query to align rewrite with",
                type = ToolParameterType.String
            ),
            ToolParameterDescriptor(
                name = "path",
                description = "Absolute path to file or folder to rewrite",
                type = ToolParameterType.String
            )
        ),
        optionalParameters = emptyList(),
    )


    /**
     * The path string is parsed with fromAbsoluteString before the agent runs, so it must be
     * absolute, as the descriptor says. The agent's returned string is passed back unchanged.
     */
    override suspend fun doExecute(args: Args): String {
        return agent.execute(
            query = args.query,
            path = serialization.fromAbsoluteString(args.path),
        )
    }


}
