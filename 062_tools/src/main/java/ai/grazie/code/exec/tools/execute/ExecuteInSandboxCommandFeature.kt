/*
 * Adapts a command runner that takes host paths so that callers can pass sandbox paths instead.
 * Each call resolves the sandbox working directory through the PathMapping and lets
 * ExecuteInputTransformationFeature, built on the prompt executor, rewrite the command given both
 * absolute forms of that directory. It then runs the command in the original directory through the
 * wrapped runner. Both output streams go through TextPathProcessor with the same mapping before
 * returning.
 */
package ai.grazie.code.exec.tools.execute

import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.exec.tools.llm.ExecuteInputTransformationFeature
import ai.grazie.code.files.vfs.mapped.PathMapping
import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration

class ExecuteInSandboxCommandFeature<HostPath : Any, SandboxPath : Any>(
    private val execute: ExecuteCommandFeature<HostPath>,
    executor: CodePromptExecutor,
    private val mapping: PathMapping<HostPath, SandboxPath>,
) : ExecuteCommandFeature<SandboxPath> {
    companion object {
        private val logger = LoggerFactory.create("ai.grazie.code.exec.tools.execute.ExecuteInSandboxCommandFeature")
    }

    /**
     * Built once per instance; the executor itself is not kept as a field.
     */
    private val transform = ExecuteInputTransformationFeature(executor)

    override suspend fun execute(
        command: String,
        environment: Map<String, String>,
        workingDir: SandboxPath,
        timeout: Duration,
    ): TerminalExecutionProvider.ExecutionResult {
        // Any failure but cancellation, mapping included, is returned as the result's tool error and never thrown.
        return try {
            val mapped = mapping.toAbsoluteMappedPath(workingDir)
            // Converts the sandbox directory back to its original form and then makes it absolute,
            // so the transformer sees the host-side counterpart of mapped.
            val originalAbsolute = mapping.toAbsoluteOriginalPath(mapping.toOriginalPath(workingDir))
            val transformedCommand = transform.transform(command, mapped, originalAbsolute)

            logger.info { "Executing command: $transformedCommand" }
            // Gets toOriginalPath's result directly, without the absolute conversion that the
            // transformer gets.
            val output = execute.execute(transformedCommand, environment, mapping.toOriginalPath(workingDir), timeout)
            output.copy(
                stdout = TextPathProcessor.process(output.stdout, mapping, false),
                stderr = TextPathProcessor.process(output.stderr, mapping, false),
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of becoming an
            // error result.
            throw e
        } catch (e: Exception) {
            TerminalExecutionProvider.ExecutionResult.Internal("Failed to execute command: ${e.message}")
        }
    }
}
