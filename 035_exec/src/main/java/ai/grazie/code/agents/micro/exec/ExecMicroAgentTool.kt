/*
 * Wraps an ExecMicroAgent as a tool that callers find through its descriptor and invoke with
 * serialized arguments. The framework decodes the arguments into Args with argsSerializer.
 * doExecute then turns the path string into a sandbox path and hands the command, that path and
 * the optional context to the agent. Whatever string the agent returns becomes the tool's result.
 */
package ai.grazie.code.agents.micro.exec

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.prompt.agents.AgentParameters
import ai.jetbrains.code.prompt.text.text

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Only SandboxPath is used in this class; serialization turns the incoming path string into a
 * SandboxPath for the agent.
 */
public class ExecMicroAgentTool<HostPath : Any, SandboxPath : Any>(
    public val agent: ExecMicroAgent<HostPath, SandboxPath>,
    public val serialization: FileSystemProvider.Serialization<SandboxPath>,
) : SimpleTool<ExecMicroAgentTool.Args>() {
    /**
     * The command and path field names match the descriptor's required parameter names, so decoded
     * arguments land in these fields. Context is optional and stays null when the caller leaves it
     * out.
     */
    @Serializable
    public data class Args(
        val command: String,
        val path: String,
        val context: String? = null,
    ) : Tool.Args

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Inside each text block, the unary plus appends each string literal in order, so the pieces
     * form one description.
     */
    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "agent_exec",
        description = text {
            +"Executes a terminal command or its draft using an agent within a specific directory environment. "
            +"This tool is designed to run the provided command in a designated path, ensuring that the execution context is appropriate for the command. "
            +"Upon execution, it captures and summarizes the command output, offering useful insights about the results. "
            +"The tool will try to automatically correct any errors or failures encountered during execution, if it is possible to do in constraints of read-only access to filesystem."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "command",
                description = text {
                    +"The command to execute in the specified environment."
                    +"The command may be either valid terminal command or a draft of it."
                },
                type = ToolParameterType.String
            ),
            ToolParameterDescriptor(
                name = "path",
                description = text {
                    +"The absolute path where the command should be executed."
                    +"This should be a valid filesystem path where the execution context can be set up."
                },
                type = ToolParameterType.String
            )
        ),
        optionalParameters = listOf(AgentParameters.CODE_CONTEXT_PARAMETER)
    )

    /**
     * This method adds no handling around the agent, so any exception thrown by the path
     * conversion or by agent.execute reaches the caller.
     */
    override suspend fun doExecute(args: Args): String {
        // The path argument is parsed as an absolute path string into the sandbox path type.
        val path = serialization.fromAbsoluteString(args.path)
        return agent.execute(args.command, path, args.context)
    }
}
