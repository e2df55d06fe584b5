/*
 * Decides for each path whether its subtree gets a full summary or a tree-only summary, by asking
 * a language model to label directories "low" or "high" priority. On the first shouldIndex call,
 * prepare walks the project from its root. A directory whose rendered tree fits the limit is
 * classified as a whole, and a larger one is split into its children recursively. Directories
 * labeled low are stored with their tree text; later queries return AsTree for an exact path match
 * and Full otherwise.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.provider.Prompt
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SubtreePrioritization(val config: RaptorExecutionConfig) : RaptorPathFilter {
    /**
     * Maps each low-priority directory to the tree text that was classified; only buildMap fills
     * it.
     */
    private val lowPriorityPaths = mutableMapOf<Path, String>()
    private val fileMap = FileMap<Path>(
        config.projectDir,
        config.parser,
        config.embWorkspaceProvider,
        config.fileReadProvider
    )
    private val mutex = Mutex()
    /**
     * Set once the walk finishes. It is checked both outside and inside the mutex, so callers
     * arriving during the walk wait on the lock and then skip it.
     */
    private val ready = AtomicBoolean(false)

    private val prompt = Prompt<DirectoryForClassification> {
        """
            You are an experienced software developer tasked with analyzing and prioritizing a subset of a software repository. Your goal is to identify which parts of the given repository subset have higher or lower priority based on the directory structure and file names.

            Here is the subset of the repository contents you need to analyze:
            
            <directory>
            ${this.path}
            </directory>
            
            <directory_tree>
            ${this.map}
            </directory_tree>
            
            Please follow these steps to complete the task:

            1. Analyze the given directory structure and file names.
            
            2. Determine the priority level (high or low) for the entire directory and file based on these criteria:
               - High priority: Core functionality, main application code, critical configuration files, primary documentation. This level is expensive and long and should be avoided if possible.
               - Low priority: Test files, auxiliary tools, temporary files, old or deprecated code, non-essential assets
               - Ignore: 
            
            You must answer only with "low" or "high". Nothing else is allowed.           
        """.trimIndent()
    }

    /**
     * Returns true only when the trimmed, lowercased answer starts with "low". A null result or
     * any other answer, such as "High" or "probably low", counts as high priority.
     */
    private suspend fun categorize(path: Path, directoryMap: String): Boolean {
        val result = config.llmExecutor.tryAnswerWithPrompt(
            prompt,
            DirectoryForClassification(path.toString(), directoryMap),
            OpenAIProfileIDs.Chat.o3Mini.id
        )
        println("Categorize result: ${result?.answer} in ${result?.timeSpent} ms")
        return result?.answer?.lowercase(Locale.getDefault())?.trim()?.startsWith("low") ?: false
    }

    private suspend fun prepare() {
        mutex.withLock {
            if (!ready.get()) {
                buildMap(config.projectDir)
                ready.set(true)
            }
        }
    }

    override suspend fun shouldIndex(path: Path): RaptorSubtreeSummaryType {
        if (!ready.get()) {
            prepare()
            ready.set(true)

            lowPriorityPaths.forEach { (p, t) ->
                println("low priority path: $p")
            }
        }

        // Lookup uses exact Path equality, so a file or subdirectory inside a low-priority
        // directory is not matched and gets Full.
        if (path in lowPriorityPaths) {
            val treeRepresentation = lowPriorityPaths[path]!!
            return RaptorSubtreeSummaryType.AsTree(treeRepresentation)
        }

        return RaptorSubtreeSummaryType.Full
    }

    // Classifies a directory as a whole when its tree fits the limit, otherwise recurses into its children.
    private suspend fun buildMap(path: Path) {
        // Files return at once; only directories are classified.
        val isFile = config.fileReadProvider.isFile(path)
        if (isFile) {
            return
        }

        val directoryTree = fileMap.directoryTree(path)
        // Compares the tree's character length to a limit named in tokens. With a limit of 2000, a
        // 1500-character tree is classified as one unit, while a 3000-character tree recurses into
        // its children.
        if (directoryTree.length <= config.summarizationLimitInTokens) {
            // A blank tree is neither classified nor recorded, so that path stays Full.
            if (directoryTree.isBlank()) {
                println("$path is empty")
                return
            }

            println("======")
            val ignore = categorize(path, directoryTree)
            println(directoryTree)
            println(if (ignore) "low" else "high")
            println("======")

            if (ignore) {
                lowPriorityPaths[path] = directoryTree
            }
        } else {
            println("too long for $path, trying to build for child subtrees")
            println(directoryTree)

            // Only subdirectories can end up in the map, because files return at once and the
            // oversized directory itself is never recorded.
            val children = config.fileReadProvider.list(path)
            children.forEach { buildMap(it) }
        }
    }

    data class DirectoryForClassification(
        val path: String,
        val map: String
    )
}
