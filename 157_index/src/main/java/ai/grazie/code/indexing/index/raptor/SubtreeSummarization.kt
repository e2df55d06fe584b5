/*
 * Builds LLM summaries of a project's directory tree. buildTree summarizes a file from its
 * content. It summarizes a directory from its rendered tree when that tree is short enough;
 * otherwise it recurses into the children concurrently and summarizes their joined results. Every
 * directory summary goes into the shared summaries map, keyed by path.
 * summarizeMinAvailableSubtrees starts the walk at the project directory and waits for all nested
 * work.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.provider.Prompt
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.relativeTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class SubtreeSummarization(val config: RaptorExecutionConfig) {
    private val fileMap = FileMap<Path>(config.projectDir, config.parser, config.embWorkspaceProvider, config.fileReadProvider)
    /**
     * Written from concurrent coroutines in buildTree; only directory summaries are stored here,
     * file summaries are just returned to the parent.
     */
    val summaries = ConcurrentHashMap<Path, String>()

    /**
     * Pairs the tag-stripping parser with the prompt builder below; only summarizeTree uses it.
     */
    private val prompt: Prompt<DirectoryForSummarization> = Prompt(
        ::trimSummary,
        ::buildPrompt
    )

    private data class DirectoryForSummarization(val path: String, val tree: String)

    companion object {
        val logger: KLogger = KotlinLogging.logger { }

        // This strips whitespace, then the tags, then whitespace again, so "
        // <summary>\nX\n</summary> " becomes "X".
        private fun trimSummary(text: String) = text.trim().removePrefix("<summary>").removeSuffix("</summary>").trim()

        // Interpolates the tree and path into fixed instructions that ask for the answer inside
        // summary tags, which trimSummary then removes.
        private fun buildPrompt(directory: DirectoryForSummarization) =
            """
You are an AI assistant tasked with summarizing a part of a repository based on its repomap. A repomap is a hierarchical representation of a directory structure, containing information about subdirectories, files, and parsed symbols such as function and class names from these files.

First, I will provide you with the repomap of the repository:

<repomap>
${directory.tree}
</repomap>

Now, I will specify the directory path that you need to summarize:

<directory_path>
${directory.path}
</directory_path>

Your task is to analyze the content of this directory and provide a summary. Follow these steps:

1. Examine the structure and content of the specified directory within the repomap.

2. Identify the purpose of this directory based on its content. Look for patterns in file names, subdirectory names, and the symbols (functions, classes) present in the files.

3. Highlight the most interesting or important parts of this directory. This could include key files, frequently used functions or classes, or unique structures within the directory.

4. Summarize the directory by explaining its likely purpose and noting its most significant components.

When providing your summary, please structure your response as follows:

<summary>

[Explain the likely purpose or function of this directory within the larger repository]

[List and briefly describe the most important or interesting files, subdirectories, functions, or classes within this directory]

[List and briefly describe glossary of most interesting terms and conceptions that likely unknown to people unfamiliar with the repository]

[Provide a concise summary of the directory, its role, and its significance within the repository]

</summary>

Remember to base your analysis solely on the information provided in the repomap and the specified directory path. Do not make assumptions about content that is not explicitly shown in the repomap.           
        """.trimIndent()
    }

    /**
     * Throws when the executor gives no result or a result with no answer text, so callers never
     * receive null.
     */
    suspend fun summarizeTree(path: Path, directoryTree: String): String {
        val answerWithPrompt = config.llmExecutor.tryAnswerWithPrompt(
            prompt,
            DirectoryForSummarization(path.toString(), directoryTree)
        ) ?: error("no answer")

        // time is measured in milliseconds
        if (answerWithPrompt.timeSpent > 10_000L) {
            logger.info { "LLM time: $path calculated in ${answerWithPrompt.timeSpent}" }
        }
        return answerWithPrompt.answer ?: error("no answer")
    }

    /**
     * Takes the newline-joined child summaries as input and, unlike summarizeTree, logs the time
     * on every call.
     */
    suspend fun summarizeSummaries(path: Path, subdirectories: String): String {
        val answerWithPrompt = config.llmExecutor.tryAnswerWithPrompt(
            RaptorPrompts.FirstPass.summarizeDirectory2,
            RaptorPrompts.DirectoryForNextSummarizing(path.toString(), subdirectories)
        ) ?: error("no answer")

        logger.info { "Summary for $path from subdirectories calculated in ${answerWithPrompt.timeSpent}" }
        return answerWithPrompt.answer ?: error("no answer")
    }

    /**
     * The path is sent relative to projectDir, so it must lie under projectDir or relativeTo
     * throws.
     */
    suspend fun summarizeFile(path: Path): String {
        val contentLines = fileMap.buildForFile(path).joinToString("\n") { it }
        return config.llmExecutor.tryAnswer(
            RaptorPrompts.FirstPass.summarizeFile,
            RaptorPrompts.FileForSummary(path.relativeTo(config.projectDir).toString(), contentLines)
        ) ?: error("Cannot summarize file $path")
    }

    /**
     * Returns null for an empty directory or for one whose children all return null; the caller
     * filters those out.
     */
    private suspend fun CoroutineScope.buildTree(path: Path): String? {
        if (config.fileReadProvider.isFile(path)) {
            return summarizeFile(path)
        }

        val directoryTree = fileMap.directoryTree(path)
        // Compares the tree's character length with summarizationLimitInTokens; with a limit of
        // 8000, a 5000-character tree is summarized whole, while a 9000-character tree falls
        // through to its children.
        if (directoryTree.length <= config.summarizationLimitInTokens) {
            if (directoryTree.isBlank()) {
                logger.info { "$path is empty" }
                return null
            }
            val summary = summarizeTree(path, directoryTree)
            // Locking on System.out keeps these four lines together when sibling coroutines print
            // at the same time.
            synchronized(System.out) {
                println("======")
                println(directoryTree)
                println(summary)
                println("======")
            }
            summaries[path] = summary
            return summary
        } else {
            logger.info { "too long for $path, trying to build for child subtrees" }
        }

        // Each child runs in its own async in the caller's scope. awaitAll keeps list order, so
        // the joined text follows the listing order, and a failure in any child fails this call.
        val subdirectoriesSummaries = config.fileReadProvider.list(path).map { sub ->
            async { buildTree(sub) }
        }.awaitAll().filterNotNull().joinToString("\n")

        // Blank only when no child produced a summary.
        if (subdirectoriesSummaries.isBlank()) {
            logger.warn { "no summarized directories for $path $directoryTree" }
            return null
        }

        val summary = summarizeSummaries(path, subdirectoriesSummaries)
        summaries[path] = summary
        return summary
    }

    suspend fun summarizeMinAvailableSubtrees() {
        // coroutineScope returns only after every nested async finishes. The root summary is
        // discarded, so results are read from summaries.
        coroutineScope {
            buildTree(config.projectDir)
        }
    }
}
