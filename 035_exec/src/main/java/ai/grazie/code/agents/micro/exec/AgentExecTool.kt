/*
 * Wraps an AgentExec as a tool named agent-exec that takes one required string parameter, query.
 * Incoming arguments are decoded into Args through argsSerializer. doExecute then hands the query
 * straight to the agent and returns its text as the tool result.
 */
package ai.grazie.code.agents.micro.exec

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class AgentExecTool<HostPath, SandboxPath>(
    val agent: AgentExec<HostPath, SandboxPath>
) : SimpleTool<AgentExecTool.Args>() {
    /**
     * The Args field must stay named query so that it matches the parameter declared in the
     * descriptor.
     */
    override val argsSerializer: KSerializer<Args> = Args.serializer()
    override val descriptor = ToolDescriptor(
        name = "agent-exec",
        description =
            "Runs an agent to execute commands based on provided query and summarize output. " +
                "Agent is executing the command in root directory and is incapable of changing it.",
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "query",
                description =
                    "The definition of command to execute and summarization of output.",
                type = ToolParameterType.String
            )
        ),
        optionalParameters = emptyList()
    )

    @Serializable
    data class Args(val query: String) : Tool.Args

    /**
     * Adds no handling of its own, so the agent's result or exception passes straight through.
     */
    override suspend fun doExecute(args: Args): String = agent.execute(args.query)
}
