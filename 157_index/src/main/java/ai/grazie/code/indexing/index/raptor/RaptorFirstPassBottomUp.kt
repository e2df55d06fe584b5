/*
 * Builds natural-language summaries of a project's directory tree with LLM calls and persists them
 * as RaptorNode records through apiClient, keyed by paths relative to projectDir. run first looks
 * for a stored root node; if there is none, it has SubtreeSummarization produce directory
 * summaries, stores them, writes a dump file per directory and returns the root.
 * indexDirectoryFromBottom walks the tree recursively: it reuses cached nodes, lets the filter
 * choose a tree summary, a skip or a full pass, and for a full pass summarizes chunks into files,
 * files into groups and subdirectories into one directory summary. Every store goes through one
 * shared semaphore, while loads and LLM calls are not limited here.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.provider.AnswerWithPrompt
import ai.grazie.code.indexing.provider.GrazieLLMEmbeddingProvider
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.IndexableFileMap
import ai.grazie.code.indexing.types.JVMNamedFile
import ai.grazie.code.indexing.types.utils.FileUtils
import ai.grazie.emb.TextEmbedding

import io.github.oshai.kotlinlogging.KotlinLogging

import java.nio.file.Path

import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.pathString
import kotlin.io.path.relativeTo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Members such as projectDir, snapshot, apiClient, llmExecutor, parser and fileDumper come from
 * config through delegation, and buildVectors is passed unchanged to every store.
 */
internal class RaptorFirstPassBottomUp(
  private val config: RaptorExecutionConfig,
  private val filter: RaptorPathFilter,
  private val buildVectors: Boolean
) : RaptorExecutionConfig by config {

  /**
   * Only run uses this, and its summaries are read only after summarizeMinAvailableSubtrees has
   * finished.
   */
  private val summarizedSubtrees = SubtreeSummarization(config)

  /**
   * Allows at most 10 storeRaptorNodes calls at once across all recursive branches.
   */
  private val writeLimiter = Semaphore(10)

  suspend fun run(): RaptorNode? = coroutineScope {
    // The project directory relative to itself is the root's path, so finding a node here means
    // the whole pass is already stored.
    val alreadyIndexed = loadNodes(listOf(RaptorNodePath.directory(projectDir.relativeTo(projectDir).toString())))
    if (alreadyIndexed.isNotEmpty()) {
      logger.info { "alreadyIndexed top node, skipping" }
      return@coroutineScope alreadyIndexed.first()
    }

    // This has to finish before summaries is read on the next line, or the map would be
    // incomplete.
    summarizedSubtrees.summarizeMinAvailableSubtrees()
    val nodes = summarizedSubtrees.summaries.map { (path, summary) ->
      RaptorNode.directory(path.relativeTo(projectDir).toString(), summary)
    }
    // All nodes are stored in one batch before any dump is written.
    storeNodes(nodes)
    nodes.forEach { node ->
      val directory = projectDir.resolve(node.path.path)
      logger.info { "[$snapshot] $directory ${node.summary}" }
      // The dump holds only the summary, with empty prompt fields and zero latency, in a file
      // named raptor_index inside each directory.
      fileDumper.writeFile(directory.resolve("raptor_index").pathString, AnswerWithPrompt(node.summary, "", "", latency = 0))
    }
    // the root node is the one with an empty relative path
    nodes.firstOrNull { it.path.path.isEmpty() }
  }

  /**
   * Returns null when the directory is filtered out, holds nothing usable, or its summaries fail.
   * Subdirectories are recursed concurrently with async in the receiver scope, so an exception in
   * any branch propagates when the results are awaited.
   */
  suspend fun CoroutineScope.indexDirectoryFromBottom(path: Path): RaptorNode? {
    val alreadyIndexed = loadNodes(listOf(RaptorNodePath.directory(path.relativeTo(projectDir).toString())))
    alreadyIndexed.firstOrNull()?.let {
      logger.info { "[$snapshot] Skip $path because it is already indexed" }
      return@indexDirectoryFromBottom it
    }

    // AsTree and None end the call here; any other result falls through to the full bottom-up pass
    // below.
    when (val shouldIndex = filter.shouldIndex(path.relativeTo(projectDir))) {
      is RaptorSubtreeSummaryType.AsTree -> {
        // The node is stored only if the tree summary succeeds; a null answer yields null and
        // nothing is stored.
        val summary = summarizeTree(path, shouldIndex.tree)
        val node = summary?.let { RaptorNode(RaptorNodePath.directory(path.relativeTo(projectDir).toString()), it) }

        node?.let {
          storeNodes(listOf(it))
        }

        return@indexDirectoryFromBottom node
      }

      is RaptorSubtreeSummaryType.None -> {
        logger.info { "[$snapshot] Skip $path because it is excluded by filter" }
        return@indexDirectoryFromBottom null
      }

      else -> {}
    }

    // The directory is listed twice, once for subdirectories and once for files, each filtered by
    // workspace exclusion and the config filters.
    val directories = fileReadProvider.list(path)
      .filter { fileReadProvider.isDirectory(it) && !embWorkspaceProvider.isExcluded(it) && config.filterDirectory(it, projectDir) }
    val chunkFiles = fileReadProvider.list(path)
      .filter { fileReadProvider.isFile(it) && !embWorkspaceProvider.isExcluded(it) && config.filterFile(it) }
      .mapNotNull { if (it.nameWithoutExtension.isNotBlank()) JVMNamedFile(it) else null }
    // Chains of single-folder directories are collapsed: for a/b/c where a and b hold only one
    // folder each, the call returns c's node and stores no node for a or b.
    if (directories.size == 1 && chunkFiles.isEmpty()) {
      logger.debug { "[$snapshot] Skip $path because it contains only one subfolder and no files" }
      return indexDirectoryFromBottom(directories.first())
    }
    if (directories.isEmpty() && chunkFiles.isEmpty()) {
      logger.debug { "[$snapshot] Skip $path no directories and no files" }
      return null
    }

    // 1. load existing nodes & filter them out
    val directoriesCached = if (directories.isNotEmpty()) {
      // Cached subdirectory nodes are fetched in one batch and keyed by relative path so they can
      // be matched below.
      val paths = directories.map { RaptorNodePath.directory(it.relativeTo(projectDir).toString()) }
      loadNodes(paths).associateBy { it.path.path }
    } else emptyMap()

    // Cached subdirectories resolve at once; the others recurse. These tasks are awaited only
    // after file summarization, so the two overlap.
    val summariesOfSubdirectoriesTasks = directories.map {
      async {
        directoriesCached[it.relativeTo(projectDir).toString()] ?: indexDirectoryFromBottom(it)
      }
    }

    // Keys are the files' path strings as listed. In SYMBOL_LIST mode a file becomes a single
    // symbol-list entity, or its code chunks when no symbols are found; in other modes it always
    // uses code chunks.
    val listOfChunks = buildMap {
      chunkFiles.forEach {
        if (leafNodeRepresentation == RaptorExecutionConfig.LeafNodeRepresentation.SYMBOL_LIST) {
          val chunks = parser.extractSymbols(it, projectDir)
          put(
              it.path.toString(),
              chunks.let { entities ->
                if (entities.isNotEmpty()) {
                  // toSymbolList takes the first entity's source path, which is safe here because
                  // the list was checked to be non-empty.
                  listOf(entities.toSymbolList())
                } else {
                  parser.extractCodeChunks(it, projectDir)
                }
              }
          )
        } else {
          put(it.path.toString(), parser.extractCodeChunks(it, projectDir))
        }
      }
    }

    val cachedFileNodes = if (chunkFiles.isNotEmpty()) {
      val cachedFileInfo = chunkFiles.map { RaptorNodePath.file(it.path.relativeTo(projectDir).toString()) }
      // Stored file nodes are looked up in one batch and keyed by relative path, matching
      // relativePath below.
      loadNodes(cachedFileInfo).associateBy { it.path.path }
    } else emptyMap()

    // 2. summarize leaf files and subdirectories

    val summarizedFileNodes = listOfChunks.mapNotNull { (chunkFile, chunks) ->
      if (chunks.isNotEmpty()) {
        // Files without chunks are skipped. Each remaining file is summarized in its own coroutine
        // unless a stored node already exists.
        async {
          // reuse the cached node or summarize the file from its chunks
          val relativePath = Path.of(chunkFile).relativeTo(projectDir).toString()
          val cached = cachedFileNodes[relativePath]
          if (cached != null) {
            cached
          } else {
            // Chunk summaries that fail are dropped; if all of them fail, the file yields no node
            // instead of an empty summary.
            val chunkSummaries = chunks.mapNotNull { summarizeChunk(it) }
            if (chunkSummaries.isEmpty()) null
            else summarizeFileWithChunks(chunkFile, chunkSummaries.joinToString("\n"))
              ?.let { RaptorNode(RaptorNodePath.file(relativePath), it) }
          }
        }
      } else null
    }.awaitAll().filterNotNull()
    // Two listed files that map to the same relative node path would fail here with
    // IllegalArgumentException.
    require(summarizedFileNodes.distinctBy { it.path }.size == summarizedFileNodes.size) { "Found duplicated in summarized file nodes" }

    // File nodes are stored before subdirectories are awaited, so they persist even if the
    // directory summary later fails.
    storeNodes(summarizedFileNodes)
    // Yields null when no file produced a node.
    val fileNodesSummary: String? = path.summarizeNodes(summarizedFileNodes)

    val directoriesSummaries = summariesOfSubdirectoriesTasks.awaitAll().filterNotNull()
    // A single subdirectory's summary is reused as is, saving an LLM call; zero or several go
    // through summarizeNodes.
    val directoriesNodesSummary: String? = if (directoriesSummaries.size == 1) {
      directoriesSummaries.first().summary
    } else {
      path.summarizeNodes(directoriesSummaries)
    }
    // One non-empty side is enough to go on; only when both are null or empty does the directory
    // get no node.
    if (directoriesNodesSummary.isNullOrEmpty() && fileNodesSummary.isNullOrEmpty()) {
      logger.debug { "[$snapshot] $path Both summaries are empty for files and directories $summarizedFileNodes $directoriesSummaries" }
      return null
    }

    // 3. directory summary

    val directoryAnswer = summarizeDirectory(path, fileNodesSummary, directoriesNodesSummary)
    // If the final LLM call fails, no directory node is stored, but file nodes stored above
    // remain.
    val directoryNode = RaptorNode.directory(path.relativeTo(projectDir).toString(), directoryAnswer ?: return null)

    // 4. store

    storeNodes(listOf(directoryNode))

    return directoryNode
  }

  suspend fun loadNodes(paths: List<RaptorNodePath>): List<RaptorNode> {
    return apiClient.fetchRaptorNodes(indexDescriptor, snapshot, paths)
  }

  /**
   * The permit is held for the whole remote call, so the 11th concurrent store waits until one
   * finishes.
   */
  suspend fun storeNodes(nodes: List<RaptorNode>) {
    writeLimiter.withPermit {
      apiClient.storeRaptorNodes(indexDescriptor, snapshot, nodes, buildVectors)
    }
  }

  private fun List<IndexableEntity>.toSymbolList(): IndexableFileMap {
    return IndexableFileMap(FileUtils.toNormalizedPath(this.first().id.sourcePosition.relativePath), this)
  }


  /**
   * The nodes' string forms joined by newlines are token-counted; above summarizationLimitInTokens
   * they are split into clusters. Otherwise the prompt is chosen by the first node alone, which
   * works because callers pass either only file nodes or only directory nodes. An empty list under
   * the limit gives null.
   */
  private suspend fun Path.summarizeNodes(nodes: List<RaptorNode>): String? {
    val summary = if (GrazieLLMEmbeddingProvider.countTokensMax(nodes.joinToString("\n")) > summarizationLimitInTokens) {
      summaryBySplittingIntoClusters(nodes)
    } else {
      when {
        nodes.isEmpty() -> null
        nodes.first().path.isDirectory -> summarizeSubdirectories(this, nodes)
        else -> summarizeAllFilesInsideDirectory(this, nodes.map { it.summary })
      }
    }
    return summary
  }

  /**
   * Nodes are grouped in threes in list order, so 7 nodes make clusters of 3, 3 and 1 and up to 3
   * LLM calls. Failed clusters are dropped, and if all fail the result is an empty string.
   */
  private suspend fun summaryBySplittingIntoClusters(nodes: List<RaptorNode>): String {
    logger.info { "Disabled clustering inside a group to speed-up things" }
    return nodes.chunked(3).mapNotNull {
      summarizeCluster(it)
    }.joinToString("\n")
  }

  private suspend fun buildEmbeddings(summaries: List<String>): List<TextEmbedding> =
    llmEmbeddingProvider.embed(summaries, indexDescriptor.dimensions, indexDescriptor.precision)

  /**
   * Both require checks throw IllegalArgumentException, which would surface through awaitAll in
   * the caller.
   */
  suspend fun summarizeChunk(chunk: IndexableEntity): String? {
    require(chunk is IndexableChunk) { "chunk is not IndexableChunk but ${chunk::class}" }
    require(chunk.content.isNotBlank()) { "chunk content is blank" }
    return llmExecutor.tryAnswer(RaptorPrompts.FirstPass.summarizeChunk, chunk)
  }

  /**
   * Writes the full answer as a dump named raptor_index_naive in the directory and returns only
   * the answer text.
   */
  private suspend fun summarizeTree(directory: Path, treeMap: String): String? {
    val par = RaptorPrompts.DirectoryTree(directory = directory.toString(), tree = treeMap)
    val answer = llmExecutor.tryAnswerWithPrompt(
      RaptorPrompts.FirstPass.summarizeDirectoryTree,
      _filledPlaceholders = par,
    ) ?: return null
    fileDumper.writeFile(directory.resolve("raptor_index_naive").pathString, answer)
    return answer.answer
  }

  /**
   * Uses the same file prompt as summarizeFileAsWhole, but its content is the newline-joined chunk
   * summaries and the dump is written at the file's own path string.
   */
  suspend fun summarizeFileWithChunks(file: String, chunkSummaries: String): String? {
    require(chunkSummaries.isNotBlank()) { "$file chunkSummaries is blank" }

    val result = llmExecutor.tryAnswerWithPrompt(
      RaptorPrompts.FirstPass.summarizeFile,
      _filledPlaceholders = RaptorPrompts.FileForSummary(file, fileContent = chunkSummaries),
    )
    result?.let { fileDumper.writeFile(file, it) }
    return result?.answer
  }

  /**
   * Sends the whole file content with isFullFile set instead of chunk summaries.
   */
  suspend fun summarizeFileAsWhole(file: String, fileContent: String): String? {
    require(fileContent.isNotBlank()) { "fileContent is blank" }

    val answer = llmExecutor.tryAnswerWithPrompt(
      RaptorPrompts.FirstPass.summarizeFile,
      _filledPlaceholders = RaptorPrompts.FileForSummary(file, fileContent = fileContent, isFullFile = true),
    )

    answer?.let { fileDumper.writeFile(file, it) }

    return answer?.answer
  }

  /**
   * Throws if the list is empty or holds a blank summary; a successful answer is also dumped as
   * raptor_files in the directory.
   */
  private suspend fun summarizeAllFilesInsideDirectory(directory: Path, fileSummaries: List<String>): String? {
    require(fileSummaries.isNotEmpty() && fileSummaries.none { it.isBlank() }) { "fileSummaries is empty for $directory" }

    val answer = llmExecutor.tryAnswerWithPrompt(
      RaptorPrompts.FirstPass.summarizeDirectory,
      _filledPlaceholders = RaptorPrompts.DirectoryForSummarizing(directory.name, fileSummaries = fileSummaries),
    )

    answer?.let { fileDumper.writeFile(directory.resolve("raptor_files").pathString, it) }

    return answer?.answer
  }

  /**
   * Each node goes into the prompt as its path, summary and directory flag; a failed call gives
   * null, which summaryBySplittingIntoClusters drops.
   */
  private suspend fun summarizeCluster(fileAndSummaries: List<RaptorNode>): String? {
    require(fileAndSummaries.isNotEmpty())
    return llmExecutor.tryAnswerWithPrompt(
      RaptorPrompts.FirstPass.summarizeCluster,
      _filledPlaceholders = RaptorPrompts.Cluster(fileAndSummaries.map {
        RaptorPrompts.FileNode(it.path.path, it.summary, it.path.isDirectory)
      }),
    )?.answer
  }

  /**
   * Uses the same directory prompt as summarizeAllFilesInsideDirectory, but fills children instead
   * of fileSummaries and dumps to raptor_subdirs.
   */
  private suspend fun summarizeSubdirectories(directory: Path, subdirectorySummaries: List<RaptorNode>): String? {
    require(subdirectorySummaries.isNotEmpty()) { "subdirectories is empty" }

    val df = RaptorPrompts.DirectoryForSummarizing(
      name = directory.name,
      children = subdirectorySummaries.map { RaptorPrompts.FileNode(it.path.path, it.summary, it.path.isDirectory) },
    )

    val answer = llmExecutor.tryAnswerWithPrompt(
      RaptorPrompts.FirstPass.summarizeDirectory,
      _filledPlaceholders = df,
    )

    answer?.let { fileDumper.writeFile(directory.resolve("raptor_subdirs").pathString, it) }

    return answer?.answer
  }

  /**
   * Either input may be null when that side had nothing to summarize. A successful answer is
   * dumped as raptor_index, the same name run uses for its dumps.
   */
  private suspend fun summarizeDirectory(
    path: Path, summaryOfFiles: String?, summaryOfDirectories: String?
  ): String? {
    val directoryForNextSummarizing =
      RaptorPrompts.DirectoryForNextSummarizing(path.name, summaryOfDirectories, summaryOfFiles)

    val answer = llmExecutor.tryAnswerWithPrompt(
      RaptorPrompts.FirstPass.summarizeDirectory2,
      _filledPlaceholders = directoryForNextSummarizing
    )

    if (answer != null) {
      logger.info { "summarized directory and written to cache $path" }
      fileDumper.writeFile(path.resolve("raptor_index").pathString, answer)
    } else {
      logger.warn { "failed to summarize directory $path" }
    }
    return answer?.answer
  }

  companion object {
    val logger = KotlinLogging.logger { }
  }
}
