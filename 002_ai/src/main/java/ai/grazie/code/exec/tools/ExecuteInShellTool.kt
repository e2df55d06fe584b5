package ai.grazie.code.exec.tools

import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.exec.tools.llm.ExecuteOutputTransformationFeature
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.agents.core.tools.fail
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.text.text
import ai.koog.rag.base.files.FileSystemProvider
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * The `ExecuteInShellTool` class is designed to execute shell commands in a user-specified working directory.
 * It captures and returns the command's stdout, stderr, and exit code in a structured format, also supporting
 * query-based extraction of relevant information from potentially large outputs.
 *
 * @property feature Provides access to the command execution capabilities and related operations.
 * @property executor An executor responsible for prompts in the agent/Koog framework.
 * @property fs Provides access to filesystem operations.
 * @property llm Represents the instance of the large language model used for processing data.
 */
class ExecuteInShellTool<Path : Any>(
    private val feature: ExecuteCommandFeature<Path>,
    executor: PromptExecutor,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    llm: LLModel
) : Tool<ExecuteInShellTool.Args, ExecuteToolResult>() {
    companion object {
        const val TOOL_NAME = "run_in_shell"
    }

    /**
     * Serial names give the model snake_case fields, and the defaults make summarize_query,
     * environment and timeout_sec optional.
     */
    @Serializable
    data class Args(
        @param:LLMDescription(
            "The exact shell command line to execute, e.g. \"git status\" or \"./gradlew assemble\". " +
                    "Do not include 'cd' commands here, instead utilize working_dir"
        )
        val command: String,
        @param:LLMDescription(
            "An absolute filesystem path where the command runs, e.g. \"/home/user/project\". " +
                    "Must exist and be accessible; otherwise execution will fail immediately."
        )
        @SerialName("working_dir") val workingDir: String,
        @param:LLMDescription(
            "A brief natural-language query to extract or summarize relevant portions from potentially large outputs, " +
                    "e.g. \"show only error lines\" or \"extract config settings\". Keep under 200 characters."
        )
        @SerialName("summarize_query") val summarizeQuery: String? = null,
        @param:LLMDescription(
            "Additional environment variables, each in name=value format. " +
                    "For example: LANG=en_US.UTF-8 or DEBUG=false."
        )
        val environment: List<String> = emptyList(),
        @param:LLMDescription(
            "(Optional) Maximum execution time in seconds (1 to 300). " +
                    "Defaults to 60 sec. If the command runs longer, it will be terminated."
        )
        @SerialName("timeout_sec") val timeoutSec: Int = 60
    )

    override val argsSerializer: KSerializer<Args> = Args.serializer()
    override val resultSerializer: KSerializer<ExecuteToolResult> = ExecuteToolResult.serializer()
    /**
     * The tool registers under TOOL_NAME, so other code can refer to it through the constant.
     */
    override val name: String = TOOL_NAME
    override val description: String = text {
        +"Executes a user‐specified shell command IN a given working directory."
        +"It captures stdout, stderr, and exit code, returning them in a structured result."
        +"Do not use this tool to change system configuration, install software, or escalate privileges."
        +"If the command exceeds the timeout or returns a non‐zero exit code, that information is surfaced to the caller."
    }

    /**
     * executor and llm are used only to build this transformation; the class keeps no other
     * reference to them.
     */
    private val transform = ExecuteOutputTransformationFeature(executor, llm)
    override suspend fun execute(args: Args): ExecuteToolResult {
        // Split only at the first '=' so values may contain '=' themselves
        val environment = args.environment.map { it.split("=", limit = 2) }.associate {
            // An entry with no '=' yields one part and fails the whole call; "A=" is accepted with
            // an empty value. If a name repeats, the later entry wins because associate keeps the
            // last pair.
            if (it.size != 2) fail("Invalid environment variable: $it")
            it[0] to it[1]
        }.toMutableMap()
        // The working directory is resolved from the absolute path string, and the timeout is
        // capped at five minutes, so timeout_sec = 600 runs for at most 300 seconds.
        val result = feature.execute(
            args.command,
            environment,
            fs.fromAbsolutePathString(args.workingDir),
            minOf(args.timeoutSec.seconds, 5.minutes)
        )

        // The raw result is not returned directly; it goes through the transformation together
        // with the command and the optional query.
        return transform.transform(result, args.command, args.summarizeQuery)
    }

    /**
     * Results are rendered to text as Markdown rather than through resultSerializer.
     */
    override fun encodeResultToString(result: ExecuteToolResult): String = result.toMarkdown()
}
