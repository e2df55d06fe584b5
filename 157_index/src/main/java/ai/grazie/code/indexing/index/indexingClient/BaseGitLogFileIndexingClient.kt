/*
 * Indexes a git repository file by file: indexProject checks that git is enabled and the directory
 * is a repository, collects the files that are both on disk and in the HEAD tree, then hands each
 * one to the subclass's indexFile inside one launched job. Subclasses can call
 * getFileCommitHistory to find up to 100 commits whose diff touches a file, and getFileSummary to
 * turn that history into text. The running job and progress reporter are kept in fields so
 * cancelIndexing can stop the job and report it.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledException
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal abstract class BaseGitLogFileIndexingClient : InternalFileIndexingClient<Path> {
  /**
   * Holds at most one run; a new indexProject call cancels the previous run before launching its
   * own.
   */
  private var indexingJob: Job? = null
  private var progressReporter: IndexingProgressReporter? = null

  override suspend fun indexProject(
    snapshotExt: SnapshotExtended,
    projectDir: Path,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    isGitEnabled: Boolean,
    gitProviders: EmbGitProviders<Path>?,
    progressReporter: IndexingProgressReporter?,
    useGitDiff: Boolean
  ) = coroutineScope {
    this@BaseGitLogFileIndexingClient.progressReporter = progressReporter

    // The launched job is a child of coroutineScope, so indexProject returns only once every file
    // is processed, or the job fails or is cancelled.
    indexingJob?.cancel()
    indexingJob = launch {
      // A failed check throws inside the job, which fails the scope and reaches the caller of
      // indexProject.
      require(isGitEnabled && gitProviders != null) {
        "File history indexing requires git to be enabled"
      }

      if (!GitLogUtils.isGitRepo(gitProviders, projectDir)) {
        throw IllegalArgumentException("File history indexing requires the project directory to be a git repository root")
      }

      val trackedFiles = getTrackedFiles(gitProviders, projectDir)
      logger.info { "Found ${trackedFiles.size} tracked files in repository at $projectDir" }
      logger.info { "Processing ${trackedFiles.size} files..." }

      trackedFiles.forEach { file ->
        indexFile(file, gitProviders, projectDir)
      }
    }
  }

  private suspend fun getTrackedFiles(gitProviders: EmbGitProviders<Path>, projectDir: Path): List<Path> {
    return try {
      val files = mutableListOf<Path>()
      // Only the files of the HEAD tree, listed at any depth, are under version control
      val tracked = gitProviders.lsTree(projectDir, "HEAD", "", Int.MAX_VALUE).orEmpty().mapTo(mutableSetOf()) { it.path }
      // Keeps only regular files whose relative path, written with forward slashes as git lists
      // it, is in HEAD, so untracked files and files deleted since HEAD are both left out.
      Files.walk(projectDir).use { stream ->
        stream.filter { Files.isRegularFile(it) }
          .filter { projectDir.relativize(it).none { part -> part.toString() == ".git" } } // Skip .git directory
          .filter { projectDir.relativize(it).invariantSeparatorsPathString in tracked }
          .forEach { files.add(it) }
      }
      files
    } catch (e: Exception) {
      logger.error { "Failed to get tracked files: ${e.message}" }
      // If the walk fails, the error is rethrown so the run fails instead of finishing with no files.
      throw e
    }
  }

  abstract suspend fun indexFile(file: Path, gitProviders: EmbGitProviders<Path>, projectDir: Path)

  data class FileCommitHistory(
    val filePath: Path,
    val commits: List<EmbGitCommit>,
    val commitMessages: List<String>,
    val commitBodies: List<String>
  )

  fun getFileSummary(fileHistory: FileCommitHistory): String = buildString {
    appendLine("File: ${fileHistory.filePath.fileName}")
    appendLine("Total commits: ${fileHistory.commits.size}")
    appendLine()

    appendLine("Recent Changes:")
    // Lists only the first 100 commits in the order the history holds them.
    fileHistory.commits.take(100).forEach { commit ->
      appendLine("- ${commit.meta.subject}")
    }

    // Case-insensitive substring match, so "feature" counts as feat and "prefix" counts as fix.
    val architecturalCommits = fileHistory.commitMessages.filter {
      it.contains("feat", true)
    }
    // The counts section is written only when some message contains "feat" or "fix".
    if (architecturalCommits.isNotEmpty() || fileHistory.commitMessages.any { it.contains("fix", true) }) {
      appendLine("Features added: ${architecturalCommits.size}")
      appendLine("Fixes applied: ${fileHistory.commitMessages.count { it.contains("fix", true) }}")
    }
  }

  suspend fun getFileCommitHistory(
    file: Path,
    relativePath: Path,
    gitProviders: EmbGitProviders<Path>,
    projectDir: Path
  ): FileCommitHistory {
    return try {
      // Get all commits in the repository
      val allCommits = gitProviders.log("" to "HEAD", projectDir, false)

      // Filter commits that actually modify the target file
      val fileCommits = allCommits.filter { commit ->
        // Check if this commit modifies the specific file. The oldest commit of the log, the root,
        // has no parent, so it is compared with the empty tree.
        val parent = if (commit == allCommits.last()) EMPTY_TREE_HASH else "${commit.hash}~1"
        // The diff is limited to the one path, so a non-blank result means this commit changed the
        // file.
        val diff = gitProviders.diff(projectDir, parent to commit.hash, listOf(relativePath.toString()))
        diff.isNotBlank()
      }.take(100) // Limit to 100 commits for this file

      val commitMessages = fileCommits.map { it.meta.subject }
      // Blank bodies are dropped, so commitBodies can be shorter than commits and is not
      // index-aligned with it.
      val commitBodies = fileCommits.mapNotNull {
        if(it.meta.body.isNotBlank()) it.meta.body else null
      }

      FileCommitHistory(file, fileCommits, commitMessages, commitBodies)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.error { "Failed to get commit history for $relativePath: ${e.message}" }
      // Any other failure yields an empty history that still names the file.
      FileCommitHistory(file, emptyList(), emptyList(), emptyList())
    }
  }

  override fun cancelIndexing(): Boolean {
    // Returns false when nothing was launched or the last job has already finished.
    return if (indexingJob != null && indexingJob!!.isActive) {
      indexingJob?.cancel()
      progressReporter?.onCancelled(IndexingCancelledException("Commit indexing was cancelled"))
      true
    } else {
      false
    }
  }

  override suspend fun removeSnapshot(snapshot: Snapshot, eventListener: IndexingEventListener?): Boolean {
    // Reports success without touching the snapshot.
    return true
  }

  companion object {
    private val logger = KotlinLogging.logger {}

    /** The hash that git gives the empty tree in every repository. */
    private const val EMPTY_TREE_HASH = "4b825dc642cb6eb9a060e54bf8d69288fbee4904"
  }
}
