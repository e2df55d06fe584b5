package ai.grazie.code.agents.project.generate.model.local

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.AgentId
import ai.grazie.code.agents.AiAgentClient
import ai.grazie.code.agents.AiAgentLocalClient
import ai.grazie.code.agents.AiAgentState
import ai.grazie.code.agents.Prompt
import ai.grazie.code.agents.project.generate.model.CreateFileTool
import ai.grazie.code.agents.project.generate.model.CreateFolderTool
import ai.grazie.code.agents.project.generate.model.FixFileTool
import ai.grazie.code.agents.project.generate.model.WriteFileTool
import ai.grazie.code.features.common.completion.context.path.traverseAllProjectFilesFrom
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.toSet

abstract class ProjectGenerationLocalAgent<Path, Document, PromptImpl : Prompt<PromptImpl>>(
    internal val projectRoot: Path,
    private val select: FileSystemProvider.Select<Path>,
    private val write: FileSystemProvider.Write<Path>,
    private val serialization: FileSystemProvider.Serialization<Path>,
    internal val documentProvider: DocumentProvider<Path, Document>,
    private val documentEdit: DocumentProvider.Edit<Path, Document>,
    private val workspace: WorkspaceProvider<Path>,

    client: SuspendableAPIGatewayClient,
    private val aiProjectSystemPrompt: PromptImpl,
    private val config: ProjectGenerationAgentConfig,
    private val expectedRootFiles: Iterable<String>
) : AiAgentLocalClient<Path, CoroutineScope, PromptImpl>(
    AgentId.ProjectGeneration,
    projectRoot,
    listOf(
        CreateFileTool(select, write, serialization),
        CreateFolderTool(select, write, serialization),
        WriteFileTool(documentProvider, documentEdit, select, serialization),
        FixFileTool(documentProvider, documentEdit, select, write, serialization)
    ),
    client,
) {

    /**
     * Looked up on every access; the cast is unchecked because generic arguments are erased at
     * runtime.
     */
    private val filesFixer: FixFileTool<Path, Document>
        get() = tools.filterIsInstance<FixFileTool<*, *>>().firstOrNull()?.let {
            @Suppress("UNCHECKED_CAST")
            it as FixFileTool<Path, Document>
        } ?: error("FixFileTool is not provided")

    override suspend fun run(history: List<LLMChatMessage>, callback: AiAgentClient.Callback<Path>): AiAgentState<Path> =
        run(history, callback, retryAttempt = 0)

    private suspend fun run(history: List<LLMChatMessage>, callback: AiAgentClient.Callback<Path>, retryAttempt: Int = 0): AiAgentState<Path> {
        callback.update { AiAgentState.InProgress(projectRoot, ProjectStep.Reasoning.progress) }
        val result = stepWithFewShotPrompt(history, callback)
            .mapSuspend { messages -> checkFilesContent(messages, callback) }

        return when {
            // The whole run restarts from the same history, giving up to numberOfRetries + 1
            // attempts. A failure in either the generation step or the content check triggers it.
            retryAttempt < config.numberOfRetries && result.isFailure -> run(history, callback, retryAttempt + 1)

            result.isFailure -> callback.update {
                AiAgentState.Failed(it, result.exceptionOrNull()?.message)
            }
            else ->
                callback.update {
                    val (project, messages) = result.getOrThrow()
                    AiAgentState.Success(project, messages)
                }
        }
    }

    private suspend fun checkFilesContent(history: List<LLMChatMessage>, callback: AiAgentClient.Callback<Path>): Result<Pair<Path, List<LLMChatMessage>>> {

        // Lowercased so that the comparison with the lowercased absolute paths below ignores case.
        val expectedRootFiles = expectedRootFiles.map { "$projectRoot/$it".lowercase() }

        val files = traverseAllProjectFilesFrom(listOf(projectRoot), select, workspace)

        val filesWithContent = files
            .filter { file ->
                val document = documentProvider.document(file)
                document != null && documentProvider.text(document).isNotBlank()
            }
            .map { serialization.toAbsoluteString(it).lowercase() }
            .toSet()
        // The traversal is collected a second time here to list every file, empty or not.
        val allProjectFiles = files.map { serialization.toAbsoluteString(it).lowercase() }.toList()
        // Expected root files count as missing even when they were never created; existing files
        // count when they have no document or only blank text.
        val filesWithoutContent = (expectedRootFiles + allProjectFiles).toSet() - filesWithContent

        if (filesWithoutContent.isEmpty()) {
            return Result.success(projectRoot to history)
        }
        callback.update {
            AiAgentState.InProgress(projectRoot, ProjectStep.MissingFiles(filesWithoutContent.joinToString()).progress)
        }
        val fixingRequest = buildFixingRequestForFiles(projectRoot, filesWithoutContent)
        return generateFiles(fixingRequest)
            .mapSuspend {
                // The generated file map is dropped; only the unchanged history is passed on.
                Result.success(projectRoot to history)
            }
    }

    private suspend fun stepWithFewShotPrompt(history: List<LLMChatMessage>, callback: AiAgentClient.Callback<Path>): Result<List<LLMChatMessage>> {
        return requestLLM(
            aiProjectSystemPrompt.withHistory(history.filterNot { it.role == LLMChatRole.System }),
            config.throttle
        ) { answer ->
            runCatching { buildProjectStructure(answer) }.onSuccess { (project, step) ->
                if (project != null) {
                    callback.onUpdate(AiAgentState.InProgress(project, step.progress))
                }
            }
        }.mapSuspend { response ->
            runCatching {
                // The final answer is parsed again so that a malformed project structure fails the
                // step; the parsed value itself is not kept.
                buildProjectStructure(response.eventContent)
                listOf<LLMChatMessage>(LLMChatAssistantMessage(response.eventContent))
            }
        }
    }

    data class FilesRequest<PromptImpl: Prompt<PromptImpl>>(val prompt: PromptImpl, val filePaths: List<String>)

    internal suspend fun generateFiles(request: FilesRequest<PromptImpl>, validate: (Path) -> Result<Path> = { Result.success(it) }): Result<Map<String, Path>> = generateFilesImpl(request.prompt, request.filePaths, validate)

    private suspend fun generateFilesImpl(prompt: PromptImpl, requestPaths: List<String>, validate: (Path) -> Result<Path>): Result<Map<String, Path>> = runCatching {
        val result = mutableMapOf<String, Path>()
        val errors = mutableListOf<String>()
        val messagesToCheck = prompt.messageHistory.toMutableList()

        // Each attempt asks the model again and collects errors afresh, but `result` is kept, so
        // files accepted in earlier attempts still count. With zero retries, the loop never runs
        // and the throw below fires with an empty error list.
        repeat(config.numberOfRetries) {
            val message = requestLLM(prompt).getOrThrow().eventContent
            errors.clear()
            for (chunk in buildIntermediateChunks(message)) {

                // The snippet's language tag holds the target file path
                val expectedPathToSave = chunk.language.orEmpty()
                // A chunk with no language tag yields an empty path and is reported here like any
                // unrequested path, without being written.
                if (expectedPathToSave !in requestPaths) {
                    errors.add("File path '$expectedPathToSave' was not requested")
                    continue
                }
                val path: Path = serialization.fromRelativeString(projectRoot, expectedPathToSave)
                // The file is written before validation, so rejected content stays on disk until a
                // later attempt overwrites it.
                filesFixer.writeOrCreateFile(projectRoot, path, chunk.content)

                // Validate the file
                val validationResult = validate(path)
                val error = validationResult.exceptionOrNull()?.message

                when {
                    error != null -> {
                        errors.add(error)
                    }
                    else -> result[expectedPathToSave] = validationResult.getOrThrow()
                }
            }
            // Success needs a clean attempt and an accepted file for every requested path,
            // counting earlier attempts.
            if (errors.isEmpty() && result.size == requestPaths.size) {
                return@runCatching result
            }

            // A clean attempt that still left paths uncovered gets an explicit error, so the final
            // exception names the missing files.
            if (errors.isEmpty()) {
                val missingFiles = requestPaths.toSet() - result.keys
                errors.add("Files missing: ${missingFiles.joinToString()}")
            }

            messagesToCheck.add(LLMChatAssistantMessage(message))
            messagesToCheck.add(LLMChatUserMessage("Fix errors\n$errors"))
        }
        throw IllegalStateException("Failed to generate files: ${errors.joinToString()}")
    }

    abstract fun buildProjectStructure(content: String): Pair<Path, ProjectStep>

    abstract fun buildFixingRequestForFiles(project: Path, filePaths: Iterable<String>): FilesRequest<PromptImpl>

    abstract fun buildIntermediateChunks(message: String): List<IntermediateChunk.CodeSnippet>

    sealed interface IntermediateChunk {
        data class MarkdownText(val content: String) : IntermediateChunk

        data class CodeSnippet(
            val content: String,
            val language: String?,
            val identity: Int
        ) : IntermediateChunk
    }
}
