/*
 * Exposes process execution as an agent tool. The descriptor tells the model which arguments to
 * send, and execute checks them, runs the command in a sandbox working directory through the
 * injected ExecuteCommandFeature, and passes the raw result to an LLM-backed transformation guided
 * by summarize_query. The transformed output is then formatted as text. Environment entries become
 * a name-to-value map, and the timeout string is parsed and capped at five minutes. Exceptions
 * other than coroutine cancellation come back as a text result instead of propagating.
 */
package ai.grazie.code.exec.tools

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.fail
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.exec.tools.formatters.MarkdownFormatter
import ai.grazie.code.exec.tools.formatters.OutputFormatter
import ai.grazie.code.exec.tools.llm.ExecuteOutputTransformationFeature
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * SandboxPath is whatever path type the feature and serialization share; serialization turns the
 * working_dir string into that type. Output is rendered as Markdown unless another formatter is
 * passed.
 */
class ExecuteProcessTool<SandboxPath>(
    private val feature: ExecuteCommandFeature<SandboxPath>,
    executor: CodePromptExecutor,
    private val serialization: FileSystemProvider.Serialization<SandboxPath>,
    private val formatter: OutputFormatter = MarkdownFormatter
) : Tool<ExecuteProcessTool.Args, ToolResult.Text>() {
    /**
     * Field names use snake_case so they match the parameter names in the descriptor. environment
     * and timeout have defaults that match the optional parameters, so the model may omit them,
     * while command, working_dir and summarize_query must always be present.
     */
    @Serializable
    data class Args(
        val command: String,
        val working_dir: String,
        val environment: List<String> = emptyList(),
        val summarize_query: String,
        val timeout: String = "30s",
    ) : Tool.Args

    /**
     * Built once per tool instance. The executor is used only here, so every call to execute
     * shares the same transformation.
     */
    private val transform = ExecuteOutputTransformationFeature(executor)

    companion object {
        private val logger = LoggerFactory.create("ai.grazie.code.exec.tools.ExecuteProcessTool")

        // This text is what the model reads. The 30-second default and the five-minute cap it
        // promises are the ones execute enforces, and each parameter name must match an Args field
        // or decoding fails.
        val descriptor = ToolDescriptor(
            name = "execute_process",
            description = text {
                +"This tool executes a given command as an isolated process within a specified directory. "
                +"It manages the process execution, NOT a shell environment. "
                +"The command runs as a separate process with its own environment settings and working directory. "
                +"Executed processes cannot modify the parent application's working directory or environment variables. "
                +"Commands must use relative path references to files or directories, and must not attempt to access system resources outside the given context."
                +"It should be used only for safe operations and is not intended for commands that modify critical system configurations."
                +"This tool supports filtering or summarizing the output based on a provided query, which helps extract relevant information from potentially verbose output. "
                +"Commands will automatically time out after 30 seconds by default, but this can be configured using the timeout parameter. "
                +"There is a maximum allowed timeout of 5 minutes. "
                +"Long-running commands should be broken down into smaller steps to avoid timeouts."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "command",
                    description = text {
                        +"The exact command to be spawned as a process. "
                        +"This should be formatted as you would provide it to a program launcher, not a shell. "
                        +"Commands must use only relative path references to files or directories. "
                        +"Include any necessary options or parameters as separate arguments."
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "working_dir",
                    description = text {
                        +"An absolute system path where the command must be executed. "
                        +"This path determines the working directory for the command, ensuring it runs in the correct context. "
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "summarize_query",
                    description = text {
                        +"A directive that guides extraction of specific information from command outputs that are too large to process directly. "
                        +"When you specify a command that might generate extensive output, include this parameter to indicate what information you're actually looking for. "
                        +"For instance, if you need error messages, configuration settings, or specific patterns in the output, state this clearly. "
                        +"Without this parameter, large outputs may be truncated or summarized generically. With it, extraction will focus on preserving exactly what you need. "
                        +"Keep under 200 characters and be as specific as possible about your information requirements."
                    },
                    type = ToolParameterType.String
                )
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "environment",
                    description = text {
                        +"A list of environment variables to be set for the command. "
                        +"These variables will be set in the command's environment before execution. "
                        +"Each of the values should be in a form name=value, such as LANG=en_US.UTF-8."
                    },
                    type = ToolParameterType.List(ToolParameterType.String),
                ),
                ToolParameterDescriptor(
                    name = "timeout",
                    description = text {
                        +"The maximum time to wait for the command to complete. "
                        +"If not specified, the default timeout of 30 seconds will be used. "
                        +"For long-running commands, consider increasing this value or breaking down the command into smaller steps. "
                        +"The value should be a string representing a duration, such as '60s', '2m', or '5m'. "
                        +"Note that there is a maximum allowed timeout of 5 minutes."
                        +"Try avoiding to use to long timeouts unless absolutely necessary. "
                        +"Use the default value of 30sec as much as possible."
                    },
                    type = ToolParameterType.String
                )
            )
        )
    }

    /**
     * Decodes the model's argument JSON into Args, filling in defaults for omitted optional
     * fields.
     */
    override val argsSerializer: KSerializer<Args> = Args.serializer()
    /**
     * Exposes the companion's descriptor on the instance, so it can also be read without creating
     * a tool.
     */
    override val descriptor = Companion.descriptor

    override suspend fun execute(args: Args): ToolResult.Text {
        return try {
            // This is a plain substring check on the whole command string, so both "make && make
            // test" and "echo a&&b" match.
            if (args.command.contains("&&")) {
                fail("Command may execute only one command at a time. Use multiple tools for multiple commands.")
            }
            // The limit of 2 keeps later '=' signs in the value: "OPTS=a=b" becomes ["OPTS",
            // "a=b"], and "FOO=" becomes ["FOO", ""], an empty value. "FOO" with no '=' yields one
            // element and reaches the size check.
            val environment = args.environment.map {
                it.split("=", limit = 2)
            }.associate {
                if (it.size != 2) {
                    fail("Invalid environment variable: $it")
                }
                // associate keeps the last pair for a repeated name, so ["A=1", "A=2"] gives A=2.
                it[0] to it[1]
            }.toMutableMap()

            // Parse the timeout parameter
            val parsedTimeout = Duration.parse(args.timeout)
            // Enforce maximum timeout of 5 minutes
            val maxTimeout = 5.toDuration(DurationUnit.MINUTES)
            // minOf caps the timeout: "45s" stays 45 seconds and "10m" becomes 5 minutes. A string
            // Duration.parse cannot read, such as "30 sec", throws before any process starts and
            // ends up in the generic catch.
            val effectiveTimeout = minOf(parsedTimeout, maxTimeout)

            // Execute with timeout
            val result = feature.execute(
                args.command,
                environment,
                serialization.fromAbsoluteString(args.working_dir),
                effectiveTimeout,
            )
            // Logs the full raw result before transformation, so the log can be much larger than
            // what the model receives.
            logger.info { "Executed command '${args.command}' with output: $result" }
            // The command and query are passed along with the result, so the transformation can
            // focus on what the model asked for.
            val transformed = transform.transform(result, args.command, args.summarize_query)
            // The formatter sees only the transformed output, never the raw result.
            val rendered = formatter.format(transformed)
            logger.info { "Summarized output:\n $rendered" }
            ToolResult.Text(rendered)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception ends up here as a text result built from the exception, so the
            // caller gets a ToolResult rather than a throw. This covers environment or timeout
            // parsing, path conversion, execution, transformation and formatting.
            ToolResult.Text(e)
        }
    }
}
