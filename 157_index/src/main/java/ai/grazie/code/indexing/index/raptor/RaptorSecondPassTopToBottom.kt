/*
 * Re-summarizes a project tree from the top down, feeding the LLM each node's first-pass summary
 * together with its parent's node, and stores the results under the configured index descriptor.
 * run fetches the first-pass root for the project directory and starts the recursion. Each
 * directory looks up its subdirectories and files, drops those already stored in the current
 * index, and resolves first-pass nodes for the rest. It then processes the subdirectories
 * concurrently and, only after they all finish, the files. Each file's new summary is stored, and
 * its chunks are re-summarized only while the chunk flag is on.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.provider.AnswerWithPrompt
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.JVMNamedFile
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.relativeTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Unqualified members such as projectDir, apiClient, snapshot, indexDescriptor and llmExecutor are
 * reached through the delegated config; first-pass nodes are read from firstPassDescriptor, while
 * results go to indexDescriptor.
 */
class RaptorSecondPassTopToBottom(
    val config: RaptorExecutionConfig,
    val firstPassDescriptor: IndexDescriptor,
    val filter: RaptorPathFilter,
    val buildVectors: Boolean
) : RaptorExecutionConfig by config {
    companion object {
        val logger: KLogger = KotlinLogging.logger { }
    }

    /**
     * Used only to summarize, from scratch, a file that has no first-pass node.
     */
    private val subtreeSummarization = SubtreeSummarization(config)
    /**
     * Gates the chunk step at the end of indexDirectoryFromTop; it starts false, so file
     * processing stops once the file summary is stored.
     */
    private var resummarizeChunkEnabled = false

    suspend fun run() = coroutineScope {
        // Relativizing the project directory against itself gives the relative path used as the
        // root node's key.
        val paths = projectDir.relativeTo(projectDir).toString()
        // No fallback is passed, so a missing root gives an empty list and fails the check below.
        val dependencyNodes = loadDependencyNodes(listOf(RaptorNodePath.directory(paths)))
        val firstPassRoot = checkNotNull(dependencyNodes.firstOrNull()) { "Cannot find the root node with path=${paths}" }
        // The root is visited without a parent, so its own summary is not rewritten; only its
        // descendants are.
        indexDirectoryFromTop(projectDir, firstPassRoot)
    }

    /**
     * Recursive step: previousPassNode is this path's first-pass node and parent is the first-pass
     * node of the enclosing directory; directories fan out to children and return, while files
     * store a new summary.
     */
    suspend fun CoroutineScope.indexDirectoryFromTop(
        currentPath: Path,
        previousPassNode: RaptorNode, // from the first pass
        parent: RaptorNode? = null
    ) {
        logger.info { "indexDirectoryFromTop ${currentPath} dependNode=$previousPassNode parent=$parent" }

        val filterType = filter.shouldIndex(currentPath)
        // Both AsTree and None end the walk here, so nothing below such a path is visited.
        if (filterType is RaptorSubtreeSummaryType.AsTree || filterType == RaptorSubtreeSummaryType.None) {
            logger.info { "[${snapshot}] Skip $currentPath because it is excluded by filter" }
            return
        }

        val parentNodeToUpdate: RaptorNode
        val nodeIndexSummary: String
        when {
            Files.isDirectory(currentPath) -> {
                val subdirectories = fileReadProvider.list(currentPath)
                    .filter { fileReadProvider.isDirectory(it) && !embWorkspaceProvider.isExcluded(it) && filterDirectory(it, projectDir) }

                // Subdirectories already present in the current index are left out below, so a
                // repeated run only processes what is still missing.
                val subdirectoriesNodes = apiClient.fetchRaptorNodes(indexDescriptor, snapshot, subdirectories.map { RaptorNodePath.directory(it.relativeTo(projectDir).toString()) })
                logger.info { "Already indexed subdirectories:\n${subdirectoriesNodes.map { it.path }} out of $subdirectories" }
                // Directory nodes carry no start offset; any fetched node that has one fails this
                // requirement.
                require(subdirectoriesNodes.all { it.path.startOffset == null })
                val subdirectoriesPathsLeft = subdirectories.map { it.relativeTo(projectDir).toString() }.minus(subdirectoriesNodes.map { it.path.path })

                // The fallback is this directory's first-pass node, so every left-over directory
                // path gets a node, keeping the result aligned with subdirectoriesPathsLeft for
                // the zip below.
                val subdirectoriesNodesToProcess = loadDependencyNodes(subdirectoriesPathsLeft.map { RaptorNodePath.directory(it) }, previousPassNode)

                val files = fileReadProvider.list(currentPath)
                    .filter { fileReadProvider.isFile(it) && !embWorkspaceProvider.isExcluded(it) && filterFile(it) }
                    .mapNotNull { if (it.nameWithoutExtension.isNotBlank()) JVMNamedFile(it) else null }

                // A chain such as a/b/c, where a holds only b, skips a and passes the same parent
                // down, so a gets no second-pass node.
                if (subdirectoriesNodesToProcess.size == 1 && files.isEmpty()) {
                    logger.info { "[${snapshot}] Skip $currentPath because it contains only one subfolder and no files" }
                    indexDirectoryFromTop(projectDir.resolve(subdirectoriesPathsLeft.first()), subdirectoriesNodesToProcess.first(), parent)
                    return
                }
                // This checks all listed subdirectories, not only the ones left, so a directory
                // whose subdirectories are all indexed but that has no files still returns here.
                if (subdirectories.isEmpty() && files.isEmpty()) {
                    logger.info { "[${snapshot}] Skip $currentPath no directories and no files" }
                    return
                }

                if (parent != null) {
                    val directorySummary = resummarizeFileOrDirectory(currentPath, parent, previousPassNode)
                    // The copy keeps the first-pass node's other fields and replaces only the path
                    // and summary.
                    apiClient.storeRaptorNodes(
                        indexDescriptor,
                        snapshot,
                        listOf(previousPassNode.copy(path = RaptorNodePath.directory(currentPath.relativeTo(projectDir).toString()), summary = directorySummary)),
                        buildVectors
                    )
                }

                // Children get this directory's first-pass node as parent, not its new summary, so
                // sibling tasks do not depend on each other.
                subdirectoriesNodesToProcess.zip(subdirectoriesPathsLeft).map { (node, dir) ->
                    async {
                        indexDirectoryFromTop(projectDir.resolve(dir), node, previousPassNode)
                    }
                }.awaitAll()

                // Files start only after every subdirectory task has finished, and already stored
                // files are skipped the same way as directories.
                val presentFiles = apiClient.fetchRaptorNodes(indexDescriptor, snapshot, files.map { RaptorNodePath.file(it.path.relativeTo(projectDir).toString()) })
                val filesPathLeft = files.map { it.path.relativeTo(projectDir).toString() }.minus(presentFiles.map { it.path.path })
                val filesDependencyNodes = loadDependencyNodes(filesPathLeft.map { RaptorNodePath.file(it) }, previousPassNode)

                filesDependencyNodes.zip(filesPathLeft).map { (node, filePath) ->
                    async {
                        indexDirectoryFromTop(projectDir.resolve(filePath), node, previousPassNode)
                    }
                }.awaitAll()
                // Returning here means the chunk step below is reached only from the file branch,
                // which is the only branch that assigns parentNodeToUpdate and nodeIndexSummary.
                return
            }
            Files.isRegularFile(currentPath) -> {
                // A file reached without a parent, such as a root given as a file, throws.
                val parentNodeOfFile = parent ?: error("parent node is not passed through")
                nodeIndexSummary = resummarizeFileOrDirectory(currentPath, parentNodeOfFile, previousPassNode)
                apiClient.storeRaptorNodes(
                    indexDescriptor,
                    snapshot,
                    listOf(RaptorNode.file(currentPath.relativeTo(projectDir).toString(), nodeIndexSummary)),
                    buildVectors
                )
                parentNodeToUpdate = parentNodeOfFile
            }
            else -> {
                logger.info { "[${snapshot}] Skip $currentPath because it is not a directory or a file" }
                // The thrown error fails the surrounding coroutineScope, which cancels the sibling
                // tasks still running.
                error("Unexpected file type: $currentPath")
            }
        }

        if (!resummarizeChunkEnabled) {
            logger.info { "Skip resummarizing chunks for $currentPath because it's disabled" }
            return
        }

        // The chunk context keeps the parent node's path but carries the file's new summary.
        val updatedParentNodeToUpdate = parentNodeToUpdate.copy(summary = nodeIndexSummary)
        val namedFile = JVMNamedFile(currentPath)
        val fileChunks = parser.extractCodeChunks(namedFile, projectDir)

        fileChunks.map { chunk ->
            async {
                // A chunk without an answer is skipped and yields null instead of failing the
                // file.
                val prompt = resummarizeChunk(chunk as IndexableChunk, updatedParentNodeToUpdate) ?: return@async null
                val chunkStartOffset = chunk.id.sourcePosition.startOffset
                val chunkEndOffset = chunk.id.sourcePosition.endOffset
                logger.info { "Store chunk $currentPath $chunkStartOffset-$chunkEndOffset" }
                apiClient.storeRaptorNodes(
                    indexDescriptor,
                    snapshot,
                    listOf(RaptorNode.chunk(currentPath.toString(), chunkStartOffset, chunkEndOffset, prompt.answer)),
                    buildVectors
                )
                fileDumper.writeFile(currentPath.toString(), prompt, "$chunkStartOffset.v2")
                prompt
            }
        }.awaitAll()
    }

    /**
     * Fetches first-pass nodes for the paths. With a fallback, each missing path gets a node
     * instead: a file is summarized from scratch and a directory reuses the fallback node. Nodes
     * follow the order of the paths, and paths with no characters get no fallback.
     */
    private suspend fun loadDependencyNodes(paths: List<RaptorNodePath>, fallbackFromParent: RaptorNode? = null): List<RaptorNode> {
        if (paths.isEmpty()) {
            return emptyList()
        }

        val result = apiClient.fetchRaptorNodes(
            firstPassDescriptor,
            snapshot,
            paths
        )
        if (fallbackFromParent == null) {
            return result
        }
        // Found nodes are matched to requested paths by their path string only.
        val foundPaths = result.map { it.path }.map { it.path }
        val pathsWithoutSummary = paths
            .filter {
                it.path !in foundPaths && it.path.length > 0
            }
        val fallbackNodes = mutableMapOf<String, RaptorNode>()
        pathsWithoutSummary
            .forEach { notFoundByDependencyPath ->
                val notFoundPath = projectDir.resolve(notFoundByDependencyPath.path)
                val path = notFoundByDependencyPath.path
                // Anything that is not a regular file on disk, including a path that no longer
                // exists, reuses the fallback node.
                fallbackNodes[path] = if (notFoundPath.toFile().isFile) {
                    RaptorNode.file(path, subtreeSummarization.summarizeFile(notFoundPath))
                } else {
                    fallbackFromParent
                }
            }
        // For paths [a, b] where only b was fetched and a is a file, the result is [summary of a,
        // b]; a path with no node and no fallback is dropped.
        return paths.mapNotNull { p -> result.firstOrNull { it.path.path == p.path } ?: fallbackNodes[p.path] }
    }

    private suspend fun resummarizeFileOrDirectory(directory: Path, parentNodeOfFile: RaptorNode, dependencyNode: RaptorNode): String {
        val isDirectory = Files.isDirectory(directory)
        // Only one level of ancestry is sent; the parent's own parent is null.
        val promptDto = RaptorPrompts.FileNode(
            dependencyNode.path.path,
            dependencyNode.summary,
            isDirectory,
            RaptorPrompts.FileNode(parentNodeOfFile.path.path, parentNodeOfFile.summary, parentNodeOfFile.path.isDirectory(), null)
        )
        val prompt =
            llmExecutor.tryAnswerWithPrompt(RaptorPrompts.SecondPass.resummarizeFileOrDirectory, promptDto)
                ?.also {
                    // The dump suffix tells directory output from file output.
                    fileDumper.writeFile(directory.toString(), it, "${if (isDirectory) "-index" else "-file"}-v2")
                }
        // A missing answer throws, which fails the whole run, unlike the chunk step, which
        // tolerates one.
        return prompt?.answer ?: error("Cannot summarize file or directory $directory with parent summary ${parentNodeOfFile.summary}")
    }

    private suspend fun resummarizeChunk(
        chunk: IndexableChunk,
        nearestSummarizedParentNode: RaptorNode
    ): AnswerWithPrompt? {
        // The answer may be null, which the caller treats as a skipped chunk.
        return llmExecutor.tryAnswerWithPrompt(
            RaptorPrompts.SecondPass.resummarizeChunk,
            RaptorPrompts.ChunkForResummarizing(
                chunk,
                RaptorPrompts.FileNode(
                    nearestSummarizedParentNode.path.path,
                    nearestSummarizedParentNode.summary,
                    nearestSummarizedParentNode.path.isDirectory(),
                    null
                )
            ),
        )
    }
}
