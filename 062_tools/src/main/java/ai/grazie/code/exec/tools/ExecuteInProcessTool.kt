/*
 * Runs one shell command through an ExecuteCommandFeature and returns a result condensed by an
 * LLM. ExecuteInProcessTool decodes Args, rejects chained commands and malformed environment
 * entries, and caps the timeout. It then resolves the working directory through the file system
 * provider and executes the command. The raw result, the command and summarize_query go to
 * ExecuteOutputTransformationFeature. The companion's descriptor lists the required and optional
 * parameters, and each instance reuses it.
 */
package ai.grazie.code.exec.tools

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.fail
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.exec.tools.llm.ExecuteOutputTransformationFeature
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.text.text
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * SandboxPath ties fs and feature together: fs.fromAbsoluteString yields the path type that
 * feature.execute accepts. llm is used only to build the output transformer.
 */
class ExecuteInProcessTool<SandboxPath>(
    private val feature: ExecuteCommandFeature<SandboxPath>,
    executor: CodePromptExecutor,
    private val fs: FileSystemProvider.Serialization<SandboxPath>,
    llm: LLModel = JetBrainsAIModels.Google.flash2_0,
) : Tool<ExecuteInProcessTool.Args, ExecuteToolResult>() {
    /**
     * Field names must match the descriptor's parameter names so calls decode; environment and
     * timeout fall back to their defaults when omitted.
     */
    @Serializable
    data class Args(
        val command: String,
        val working_dir: String,
        val environment: List<String> = emptyList(),
        val summarize_query: String,
        val timeout: String = "60s"
    ) : Tool.Args

    /**
     * Built once per tool instance, so every execution shares the same executor and model.
     */
    private val transform = ExecuteOutputTransformationFeature(executor, llm)

    override val argsSerializer: KSerializer<Args> =
        Args.serializer()
    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): ExecuteToolResult {
        // Only the literal "&&" is checked, and it is checked before environment parsing or
        // execution.
        if ("&&" in args.command) {
            fail("Command may execute only one command at a time. Use multiple tools for multiple commands.")
        }

        // The split limit of 2 keeps later '=' in the value: "OPTS=a=b" gives OPTS to "a=b", while
        // "FOO" yields one part and reaches fail. With duplicate keys, associate keeps the last
        // entry.
        val environment = args.environment.map { it.split("=", limit = 2) }.associate { parts ->
            if (parts.size != 2) {
                fail("Invalid environment variable: $parts")
            }

            parts[0] to parts[1]
        }.toMutableMap()

        // The requested timeout is capped at 5 minutes
        val timeoutDuration = minOf(
            Duration.parse(args.timeout),
            5.minutes
        )

        // The timeout arrives capped: "10m" becomes 5 minutes and "30s" stays unchanged. An
        // unparseable string makes Duration.parse throw before this call.
        val res = feature.execute(
            args.command,
            environment,
            fs.fromAbsoluteString(args.working_dir),
            timeoutDuration
        )

        // The raw result is logged before transformation, so the original output is recorded even
        // if the LLM step fails.
        logger.info { "Executed command '${args.command}': $res" }
        return transform.transform(res, args.command, args.summarize_query).also {
            logger.info { "Transformed execution result: $it" }
        }
    }

    companion object {
        /**
         * Companion-level, so every instance logs under one fixed name.
         */
        private val logger = LoggerFactory.create("ai.grazie.code.exec.tools.ExecuteInProcessTool")

        /**
         * Parameter names mirror the Args fields; environment and timeout are optional because
         * Args gives them defaults.
         */
        val descriptor = ToolDescriptor(
            name = "execute_process",
            description = text {
                +"Use to execute a single command in a separate process. "
                +"This tool can be used to manage files, install and build software, test and run it, "
                +"and work with the module either by executing a particular script or with a build tool. "
                +"Executed process get killed upon the timeout expiration, no manual process management is available"
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "command",
                    description = text { +"A command to execute in the shell" },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "working_dir",
                    description = text { +"Absolute path of the working directory for command execution" },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "summarize_query",
                    description = text { +"An LLM query for the command output to summarize the results most relevant to the query" },
                    type = ToolParameterType.String
                )
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "environment",
                    description = text { +"Environment variables for the command: \"environment\": [\"VAR=VAL\"]" },
                    type = ToolParameterType.List(ToolParameterType.String)
                ),
                ToolParameterDescriptor(
                    name = "timeout",
                    description = text {
                        +"Timeout for the command execution in Kotlin duration format supporting units like PT60S or 1m."
                        +" Defaults to 60 seconds."
                    },
                    type = ToolParameterType.String
                )
            ),
        )
    }
}
