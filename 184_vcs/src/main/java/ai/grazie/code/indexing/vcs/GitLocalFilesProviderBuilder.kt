/*
 * Picks how project files are read for indexing. Outside a Git repository it returns a
 * GitCleanRevisionFileProvider at once. Inside one, it asks git for the working-tree diff and then
 * the untracked files, both through GitLogUtils.callGitSafely. It passes them, with the revision,
 * to GitLocalFilesProviderImpl only when both lookups gave a result. Otherwise it falls back to
 * the clean-revision provider.
 */
package ai.grazie.code.indexing.vcs

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.types.vcs.RelativePath
import ai.grazie.code.indexing.vcs.localChanges.GitCleanRevisionFileProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesProviderImpl
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path

public object GitLocalFilesProviderBuilder {
  public val logger: MPPLogger = LoggerFactory.create(this::class)

  /**
   * The revision is used only on the branch that builds GitLocalFilesProviderImpl; both fallback
   * paths ignore it.
   */
  public suspend fun buildProvider(
    projectDir: Path,
    isGitRepo: Boolean,
    fileSelectProvider: FileSystemProvider.Select<Path>,
    documentProvider: DocumentProvider<Path, Path>,
    revision: String,
  ): GitLocalFilesProvider<Path> {
    if (!isGitRepo) {
      return GitCleanRevisionFileProvider(projectDir, fileSelectProvider, documentProvider)
    }

    val localChangesDiff: String? = getLocalChanges(projectDir)
    // When the diff is null, the logged length reads "null" rather than a number.
    logger.info { "Found local changes diff length: ${localChangesDiff?.length} chars" }
    // Untracked files are only looked up when the local changes diff was obtained
    val untrackedFiles: Set<RelativePath>? = localChangesDiff?.let { getUntrackedFiles(projectDir) }
    logger.info { "Found ${untrackedFiles?.size} untracked files" }
    return when {
      // Both values must be non-null here. For example, a diff of 120 chars with null untracked
      // files still takes the fallback branch.
      localChangesDiff != null && untrackedFiles != null -> {
        logger.info {
          "Found local changes and untracked files, using git local files provider"
        }
        GitLocalFilesProviderImpl(
          projectDir,
          fileSelectProvider,
          documentProvider,
          revision,
          setOf(localChangesDiff),
          untrackedFiles
        )
      }

      else -> {
        logger.info {
          "Failed to get local changes or untracked files, using local files directly"
        }
        GitCleanRevisionFileProvider(projectDir, fileSelectProvider, documentProvider)
      }
    }
  }

  private suspend fun getLocalChanges(projectDir: Path): String? {
    return GitLogUtils.callGitSafely("Failed to get local changes") {
      localChangesCommand(projectDir)
    }
  }

  /**
   * The explicit type argument fixes the result of callGitSafely as a nullable set.
   */
  private suspend fun getUntrackedFiles(projectDir: Path): Set<RelativePath>? {
    return GitLogUtils.callGitSafely<Set<RelativePath>>("Failed to get untracked files") {
      untrackedFilesCommand(projectDir)
    }
  }
}
