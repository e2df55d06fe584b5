/*
 * Exposes a RunMicroAgent as a tool named agent_exec that runs one command in a given directory.
 * The command and working_dir strings are decoded into Args with the generated serializer.
 * doExecute then turns working_dir into the agent's Path type through the FileSystemProvider
 * serialization and returns the agent's string result unchanged.
 */
package ai.grazie.code.agents.micro.exec.run

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Tool that executes terminal commands using the underlying [RunMicroAgent].
 */
class RunMicroAgentTool<Path : Any>(val agent: RunMicroAgent<Path>,
                              val serialization: FileSystemProvider.Serialization<Path>) :
    SimpleTool<RunMicroAgentTool.Args>() {

    /**
     * The property names must match the parameter names declared in descriptor, so that decoded
     * keys land in these fields; renaming one side alone breaks argument decoding.
     */
    @Serializable
    data class Args(
        val command: String,
        val working_dir: String,
    ) : Tool.Args

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Both parameters are listed as required, and the descriptions state the one-shot session
     * limit, since a cd would not carry over into the run.
     */
    override val descriptor = ToolDescriptor(
        name = "agent_exec",
        description = text {
            +"Executes a terminal command or its draft using an agent within a specific directory environment."
            +"Commands are executed in one-short terminal session, so it does not support 'cd' and similar commands -- only execution in working_dir."
            +"Upon execution, it captures and summarizes the command output, offering useful insights about the results."
            +"The tool will try to automatically correct any errors or failures encountered during execution, if it is possible to do in constraints of read-only access to filesystem."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "command",
                description = text {
                    +"The command to execute in the specified environment."
                    +"The command may be either valid terminal command or a draft of it."
                    +"Should be one command, will be executed in one-short terminal session, so it does not support 'cd' and similar commands."
                },
                type = ToolParameterType.String,
            ),
            ToolParameterDescriptor(
                name = "working_dir",
                description = text {
                    +"The absolute path where the command should be executed."
                    +"This should be a valid filesystem path where the execution context can be set up."
                },
                type = ToolParameterType.String,
            ),
        ),
    )

    override suspend fun doExecute(args: Args): String {
        // working_dir is read as an absolute path string; any text that fromAbsoluteString cannot
        // parse fails here, before the agent runs.
        return agent.execute(args.command, serialization.fromAbsoluteString(args.working_dir))
    }
}
