/*
 * Picks which GitLocalFilesProvider serves a project's files for indexing. buildProvider decides
 * from two flags: whether the directory is a Git repository, and whether content should come
 * straight from a Git revision. In the remaining case it asks Git for unstaged, staged and
 * untracked changes, and uses the plain working-tree provider when none are found. Each Git query
 * goes through GitLogUtils.callGitSafely, and a null result becomes an empty set, so a failed
 * query counts as no changes. gitProviders must be non-null whenever isGitRepo is true, because
 * both Git branches dereference it with !!.
 */
package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitFilesChangeSet
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.exceptions.IndexingException
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.vcs.ignore.IgnoreSpecChangesReporter
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

object GitLocalFilesProviderBuilder {
    val logger = KotlinLogging.logger {}

    suspend fun buildProvider(
        projectDir: Path,
        isGitRepo: Boolean,
        fileReadProvider: EmbFileSystemProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, Path>,
        gitProviders: EmbGitProviders<Path>?,
        revision: String,
        eventListener: IndexingEventListener?,
        readFromGitRevision: Boolean
    ): GitLocalFilesProvider<Path> {
        // Without Git there is no revision to compare against, so files are read directly from the
        // project directory.
        if (!isGitRepo) {
            return GitCleanRevisionFileProvider(
                projectDir,
                fileReadProvider,
                documentProvider
            )
        }
        if (readFromGitRevision) {
            // The result is null unless the requested revision resolves to the same commit as HEAD
            // and a working tree exists.
            val ignoreSpecChangesReporter = ignoreSpecChangesReporter(
                projectDir, fileReadProvider, gitProviders!!, revision, eventListener
            )
            val provider = GitPureRevisionFilesProvider(
                projectDir,
                fileReadProvider,
                gitProviders,
                revision,
                ignoreSpecChangesReporter
            )
            // Checking the revision here makes an unresolvable revision fail at build time with
            // IndexingException, before any file is read through the provider.
            if (!provider.validateRevision()) {
                throw IndexingException(
                    "Revision $revision is not a valid Git revision; cannot read the repository file tree"
                )
            }
            return provider
        }
        // Unstaged changes come from localChanges and staged ones from cachedChanges. Both are
        // merged into one change set so the provider sees every difference from the revision.
        val localChangesSet = getLocalChanges(projectDir, gitProviders!!, eventListener)
        val cachedChangesSet = getCachedChanges(projectDir, gitProviders, eventListener)
        val gitFilesChangeSet = localChangesSet.mergeWith(cachedChangesSet)
        logger.info {
            "Found local changes: ${gitFilesChangeSet.added.size} added files, ${gitFilesChangeSet.modified.size} modified files, ${gitFilesChangeSet.removed.size} removed files"
        }
        val untrackedFiles = getUntrackedFiles(projectDir, gitProviders, eventListener)
        logger.info { "Found ${untrackedFiles.size} untracked files" }
        // Only when the merged change set and the untracked set are both empty does the working
        // tree count as matching the revision.
        if (gitFilesChangeSet.isEmpty && untrackedFiles.isEmpty()) {
            logger.info { "Haven't detected any local changes or untracked files, using local files directly" }
            return GitCleanRevisionFileProvider(
                projectDir,
                fileReadProvider,
                documentProvider
            )
        } else {
            logger.info { "Found local changes or untracked files, using git local files provider" }
            // Receives the revision, the merged change set and the untracked paths together.
            return GitLocalFilesProviderImpl(
                projectDir,
                fileReadProvider,
                documentProvider,
                gitProviders,
                revision,
                gitFilesChangeSet,
                untrackedFiles
            )
        }
    }

    private suspend fun ignoreSpecChangesReporter(
        projectDir: Path,
        fileReadProvider: EmbFileSystemProvider<Path>,
        gitProviders: EmbGitProviders<Path>,
        revision: String,
        eventListener: IndexingEventListener?,
    ): IgnoreSpecChangesReporter? {
        // revision^{commit} peels a tag to its commit, so a tag pointing at the current commit
        // still compares equal to HEAD. Any other failure makes the result false, which disables
        // the reporter.
        val headIsIndexingTarget = try {
            gitProviders.revParse(projectDir, "HEAD") == gitProviders.revParse(
                projectDir, "$revision^{commit}"
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.info { "Cannot tell whether $revision is HEAD of $projectDir: ${e.message}" }
            false
        }

        if (!headIsIndexingTarget || !hasWorkingTree(projectDir)) {
            return null
        }

        // Warnings are forwarded to eventListener when one is present and dropped when it is null.
        return IgnoreSpecChangesReporter(fileReadProvider) { eventListener?.onWarning(it) }
    }

    // A working tree exists if the directory contains anything besides `.git`.
    private fun hasWorkingTree(projectDir: Path): Boolean {
        // The use block closes the directory stream. An empty directory, or one holding only .git,
        // gives false.
        Files.list(projectDir).use { entries -> return entries.anyMatch { it.fileName.toString() != ".git" } }
    }

    private suspend fun getLocalChanges(
        projectDir: Path,
        gitProviders: EmbGitProviders<Path>,
        eventListener: IndexingEventListener?
    ): EmbGitFilesChangeSet<Path> {
        // callGitSafely is given the message and the listener; a null result becomes an empty
        // change set.
        return GitLogUtils.callGitSafely(
            "Failed to get local changes",
            eventListener
        ) { gitProviders.localChanges(projectDir) } ?: emptyChangeSet()
    }

    private suspend fun getCachedChanges(
        projectDir: Path, gitProviders: EmbGitProviders<Path>, eventListener: IndexingEventListener?
    ): EmbGitFilesChangeSet<Path> {
        // Queries staged changes with an empty path list and false, and falls back to an empty
        // change set on a null result.
        return GitLogUtils.callGitSafely(
            "Failed to get local changes", eventListener
        ) { gitProviders.cachedChanges(projectDir, emptyList(), false) } ?: emptyChangeSet()
    }

    private suspend fun getUntrackedFiles(
        projectDir: Path, gitProviders: EmbGitProviders<Path>, eventListener: IndexingEventListener?
    ): Set<EmbNormalizedRelativePath<Path>> {
        // A null result from the untracked query becomes an empty set, which can send
        // buildProvider to the plain working-tree provider.
        return GitLogUtils.callGitSafely(
            "Failed to get untracked files",
            eventListener
        ) { gitProviders.getUntracked(projectDir) } ?: emptySet()
    }

    /**
     * Wraps the three sets in a MergedChangeSet. The parameter order here is added, removed,
     * modified.
     */
    internal fun changeSetOf(
        added: Set<EmbNormalizedRelativePath<Path>>,
        removed: Set<EmbNormalizedRelativePath<Path>>,
        modified: Set<EmbNormalizedRelativePath<Path>>
    ): EmbGitFilesChangeSet<Path> = MergedChangeSet(added, removed, modified)

    /**
     * Each call returns a new EmptyGitFilesChangeSet instance.
     */
    private fun emptyChangeSet(): EmbGitFilesChangeSet<Path> = EmptyGitFilesChangeSet()
}
