/*
 * Runs a shell command requested through an agent tool call and returns the execution result,
 * optionally rewritten by a language model. The Args deserialized through argsSerializer flow into
 * execute, which turns them into an environment map, a resolved working directory and a capped
 * timeout. It then hands these to ExecuteCommandFeature and passes the raw result, with the
 * command and summarize query, to ExecuteOutputTransformationFeature. The companion's descriptor
 * advertises parameter names that match the Args property names exactly, so the two must be
 * renamed together.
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
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.text.text
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

public class ExecuteInShellTool<Path>(
    private val feature: ExecuteCommandFeature<Path>,
    executor: CodePromptExecutor,
    private val fs: FileSystemProvider.Serialization<Path>,
    llm: LLModel = JetBrainsAIModels.Google.flash2_0,
) : Tool<ExecuteInShellTool.Args, ExecuteToolResult>() {
    /**
     * The transformation uses the executor and model passed to the constructor; neither is kept
     * elsewhere in the class.
     */
    private val transform: ExecuteOutputTransformationFeature = ExecuteOutputTransformationFeature(executor, llm)

    /**
     * Property names use snake_case because they must equal the descriptor's parameter names for
     * deserialization to line up.
     */
    @Serializable
    public data class Args(
        val command: String,
        val working_dir: String,
        val summarize_query: String? = null,
        val environment: List<String> = listOf(),
        val timeout_sec: Int = 60,
    ) : Tool.Args

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): ExecuteToolResult {
        // Each entry is split at the first '=' only, so "OPTS=a=b" yields name OPTS and value
        // "a=b". If a name repeats, associate keeps the later value.
        val environmentVariables = args.environment
            .map { it.split("=", limit = 2) }
            .associate {
                // An entry with no '=' splits into a single element and is rejected.
                if (it.size != 2) {
                    fail("Invalid environment variable: $it")
                }

                it[0] to it[1]
            }
            .toMutableMap()

        // The working directory string is resolved through the file system provider, so it must be
        // absolute.
        val workingDir = fs.fromAbsoluteString(args.working_dir)
        // The requested timeout is capped at five minutes
        val timeout = minOf(
            args.timeout_sec.toDuration(DurationUnit.SECONDS),
            5.toDuration(DurationUnit.MINUTES)
        )
        // For example, timeout_sec 600 becomes five minutes, while the default 60 passes through
        // unchanged as one minute.
        val result = feature.execute(
            command = args.command,
            environment = environmentVariables,
            workingDirectory = workingDir,
            timeout = timeout,
        )
        logger.info { "Executed command '${args.command}': $result" }

        // A null summarize_query is passed through as is, leaving the transformation feature to
        // decide how to present the raw output.
        return transform.transform(
            result = result,
            command = args.command,
            summarizeQuery = args.summarize_query
        ).also {
            logger.info { "Transformed execution result: $it" }
        }
    }

    public companion object {
        /**
         * The logger is shared by every instance and tagged with the class's qualified name.
         */
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.exec.tools.ExecuteInShellTool")

        /**
         * Only command and working_dir are required. The optional parameters fall back to the
         * defaults declared in Args.
         */
        public val descriptor: ToolDescriptor = ToolDescriptor(
            name = "run_in_shell",
            description = text {
                +"Executes a shell command and returns its output."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "command",
                    description = text {
                        +"The shell command to execute."
                    },
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "working_dir",
                    description = text {
                        +"Absolute path of the directory to run the command in."
                    },
                    type = ToolParameterType.String,
                ),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "environment",
                    description = text {
                        +"Environment variables in the form NAME=VALUE."
                    },
                    type = ToolParameterType.List(ToolParameterType.String),
                ),
                ToolParameterDescriptor(
                    name = "summarize_query",
                    description = text {
                        +"Optional query used to summarize the command output."
                    },
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "timeout_sec",
                    description = text {
                        +"Timeout for the command in seconds."
                    },
                    type = ToolParameterType.Integer,
                )
            ),
        )
    }
}
