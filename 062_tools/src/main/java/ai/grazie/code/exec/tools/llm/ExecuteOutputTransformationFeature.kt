package ai.grazie.code.exec.tools.llm

import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.exec.tools.ExecuteToolResult
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLModel

/**
 * Turns the result of a command into the text that a tool gives back: the output itself when it is short, a
 * summary by [llm] when it is long, and a summary of its beginning and end when it is longer than the LLM may read.
 */
class ExecuteOutputTransformationFeature(
    private val executor: CodePromptExecutor,
    private val llm: LLModel = JetBrainsAIModels.Google.flash2_0,
) {
    companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.exec.tools.llm.ExecuteOutputTransformationFeature")

        /** Outputs up to this many characters are given back as they are. */
        const val MAX_DIRECT_LENGTH: Int = 10_000

        /** Longer outputs are summarised whole up to this many characters; beyond it, only both ends are. */
        const val MAX_SUMMARISED_LENGTH: Int = 200_000
    }

    suspend fun transform(
        result: TerminalExecutionProvider.ExecutionResult,
        command: String,
        summarizeQuery: String?,
    ): ExecuteToolResult {
        val header = markdown {
            +"Exit code: ${result.code}"
            if (result.toolError.isNotEmpty()) +"Error: ${result.toolError}"
        }
        val output = markdown {
            if (result.stdout.isNotBlank()) { +"Output:"; +result.stdout.trimEnd() }
            if (result.stderr.isNotBlank()) { +"Error output:"; +result.stderr.trimEnd() }
        }
        if (output.length <= MAX_DIRECT_LENGTH) {
            return ExecuteToolResult(result, "$header\n$output".trimEnd(), ExecuteToolResult.Kind.DIRECT)
        }

        val kind = if (output.length <= MAX_SUMMARISED_LENGTH) ExecuteToolResult.Kind.SUMMARISED else ExecuteToolResult.Kind.TRUNCATED
        val shown = when (kind) {
            ExecuteToolResult.Kind.TRUNCATED -> output.take(MAX_SUMMARISED_LENGTH / 2) + "\n[...]\n" + output.takeLast(MAX_SUMMARISED_LENGTH / 2)
            else -> output
        }
        logger.info { "Summarising ${output.length} characters of output of '$command' ($kind)" }
        val summary = executor.execute(
            prompt(llm, "code-engine-summarize-command-output") {
                system {
                    markdown {
                        +"You summarise the output of a console command for a developer who ran it."
                        +"Keep what matters for the next step: errors and warnings with their file paths and line numbers, failed tests, results and counts."
                        +"Quote error lines exactly. Leave out progress bars and repeated lines."
                        if (summarizeQuery != null) +"Answer this request about the output first: $summarizeQuery"
                    }
                }
                user {
                    markdown {
                        +"Command: $command"
                        if (kind == ExecuteToolResult.Kind.TRUNCATED) +"The middle of the output was cut out at [...]."
                        codeblock(shown)
                    }
                }
            }
        )
        return ExecuteToolResult(result, "$header\n$summary", kind)
    }
}
