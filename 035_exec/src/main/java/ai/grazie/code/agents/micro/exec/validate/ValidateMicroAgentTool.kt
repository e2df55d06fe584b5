/*
 * Exposes a ValidateMicroAgent as a named tool that takes two string arguments. The descriptor
 * publishes the tool name and both parameters. The Args class and its serializer give the typed
 * form of those arguments. doExecute hands them to the agent unchanged and returns the agent's
 * text.
 */
package ai.grazie.code.agents.micro.exec.validate

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.jetbrains.code.prompt.text.text

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Path is used only to type the wrapped agent; the tool never reads it itself.
 */
class ValidateMicroAgentTool<Path : Any>(val agent: ValidateMicroAgent<Path>) : SimpleTool<ValidateMicroAgentTool.Args>() {
    /**
     * The generated serializer maps fields by their Kotlin names, so "query" and "context" must
     * stay identical to the parameter names declared in the descriptor.
     */
    @Serializable
    data class Args(val query: String, val context: String) : Tool.Args

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Both parameters are required strings. Renaming one here without renaming the matching Args
     * field would break the mapping between them.
     */
    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "validate",
        description = text {
            +"Transforms the request for validation into a sequence that will execute the validation in the project."
            +"Works with natural language queries, such as 'compile all', 'lint module x ...' and similar."
            +"Requires a contextual information about the project, such as the project name, main validation tools, and other relevant information."
            +"Upon execution, it captures and summarizes the output, offering useful insights about errors, warnings, and issues."
            +"This tool should be used whenever you need to check the test results or validate that code compiles/lints correctly."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "query",
                description = text {
                    +"The natural language query based on which validation will be executed."
                    +"It must specify what validation operation to perform (compile, lint, etc.) and optionally the scope (all, module name, file path, etc.)."
                    +"Examples of valid queries include: 'compile the entire project', 'lint the user module', 'validate the auth service', 'check for errors in LoginController.kt'."
                    +"Be specific about what you want to validate to get more targeted results."
                },
                type = ToolParameterType.String,
            ),
            ToolParameterDescriptor(
                name = "context",
                description = text {
                    +"Contextual information about the project that will be used to execute the validation."
                    +"It should include the general project information, main validation tools presented, and any other relevant information."
                    +"For example, it may be 'the project is called lsp-engine, uses Maven, and Junit'."
                    +"The context will be used to select the validation tools that will be executed."
                },
                type = ToolParameterType.String,
            ),
        ),
    )

    /**
     * There is no checking, catching or reformatting here. Whatever agent.execute returns or
     * throws, including for empty strings, passes straight through.
     */
    override suspend fun doExecute(args: Args): String {
        return agent.execute(query = args.query, context = args.context)
    }
}
