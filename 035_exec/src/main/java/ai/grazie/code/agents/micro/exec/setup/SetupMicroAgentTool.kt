/*
 * Exposes a SetupMicroAgent as a tool named "setup" that takes one string argument. The descriptor
 * tells the caller what the tool does and that "context" is required. Incoming arguments are
 * decoded through Args.serializer() into Args. doExecute hands the context text straight to the
 * agent and returns the agent's string result unchanged.
 */
package ai.grazie.code.agents.micro.exec.setup

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.Serializable

/**
 * SandboxPath only types the wrapped agent; the tool itself never uses paths.
 */
class SetupMicroAgentTool<SandboxPath : Any>(val agent: SetupMicroAgent<SandboxPath>) : SimpleTool<SetupMicroAgentTool.Args>() {

    @Serializable
    data class Args(val context: String) : Tool.Args

    override val argsSerializer = Args.serializer()

    override val descriptor = ToolDescriptor(
        name = "setup",
        description = text {
            +"Transforms the request for project setup into a sequence that will prepare the project for development."
            +"Works with natural language queries, such as 'setup project', 'install dependencies', 'prepare environment' and similar."
            +"Requires contextual information about the project, such as the project name, main build tools, and other relevant information."
            +"Upon execution, it checks dependencies and configuration, sets up project requirements, and ensures the project lints and compiles properly with green tests."
            +"This tool should be used whenever you need to prepare a project for development or ensure it's properly configured."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "context",
                description = text {
                    +"Contextual information about the project that will be used to execute the setup."
                    +"It should include the general project information, main build tools presented, and any other relevant information."
                    +"For example, it may be 'the project is called lsp-engine, uses Maven, and Junit'."
                    +"The context will be used to select the appropriate setup tools and procedures."
                },
                type = ToolParameterType.String
            )
        )
    )

    override suspend fun doExecute(args: Args): String {
        // An empty or blank context is passed on as is, and any exception from agent.execute
        // propagates out of doExecute.
        return agent.execute(args.context)
    }
}
