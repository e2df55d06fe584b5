/*
 * Indexes one project directory at a snapshot's revision. It first decides whether git can be
 * used, then builds a local-files provider that is held open for every later step, and stops early
 * if the repository has opted out. It then either indexes everything locally in dry run, or checks
 * the server's already indexed revisions and picks full or incremental indexing. Finishing is
 * reported before any repository profile upload.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.indexingClient.DefaultInternalFileIndexingClient.Companion.logger
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledException
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledReason
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.vcs.ignore.IgnoreSpecSource
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesProviderBuilder
import ai.grazie.code.indexing.vcs.log.GitLogUtils

import java.nio.file.Path

/**
 * Reports opt-out and already indexed revisions through the progress reporter and returns normally
 * rather than throwing.
 */
internal suspend fun DefaultInternalFileIndexingClient.indexProjectSteps(
    isGitEnabled: Boolean,
    gitProviders: EmbGitProviders<Path>?,
    projectDir: Path,
    snapshot: Snapshot,
    progressReporter: IndexingProgressReporter,
    snapshotExt: SnapshotExtended,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    useGitDiff: Boolean,
) {
    // Git mode needs all three conditions, and the log check is skipped entirely when git is
    // disabled or no providers were given.
    val isGitRepo = isGitEnabled && gitProviders != null && GitLogUtils.isGitRepo(gitProviders, projectDir)

    GitLocalFilesProviderBuilder.buildProvider(
        projectDir = projectDir,
        isGitRepo = isGitRepo,
        fileReadProvider = fileSystemProvider,
        documentProvider = documentProvider,
        gitProviders = gitProviders,
        revision = snapshot.rev,
        eventListener = progressReporter.progressListener,
        readFromGitRevision = readFromGitRevision,
    ).use { gitLocalFilesProvider ->
        if (IgnoreSpecSource(fileSystemProvider, gitLocalFilesProvider).isRepositoryOptedOut(projectDir)) {
            // This return leaves the whole function, since use is inline, so indexingFinished is
            // not reported for an opted-out repository.
            logger.info { "Found .jbcontextignore in project root, skipping indexing for repository ${snapshotExt.repo}" }
            progressReporter.onCancelled(
                IndexingCancelledException(
                    "Repository is excluded from indexing by a .jbcontextignore file",
                    IndexingCancelledReason.IGNORED_BY_MARKER
                )
            )
            return
        }
        // Even inside a git repository the built provider may decline git, and all later git-only
        // steps follow this narrower flag.
        val usesGit = isGitRepo && gitLocalFilesProvider.usesGit
        if (usesGit && gitProviders != null) {
            checkRevisionIsNotOrphaned(snapshotExt, projectDir, gitProviders, progressReporter)
        }

        // Built only after the opt-out check, and shared by every indexing path below.
        val fileIndexer = buildFileIndexer(snapshot, gitLocalFilesProvider, progressReporter, dryRun, fileChunkingHook)

        // Holds the collected profile inputs, which stay null in dry run and also when profile
        // upload is disabled.
        val inputs = if (dryRun) {
            // Dry run mode: do not contact the index server, just index files locally
            fileIndexer.indexProjectFiles(snapshotExt, projectDir, embWorkspaceProvider, gitLocalFilesProvider)
            null
        } else {
            val alreadyIndexedRevisions = findPreviousIndexedRevisions(indexDescriptor, snapshotExt)
            // For example, if the server already lists revision abc and the snapshot is abc,
            // nothing is indexed, and return@use skips both indexingFinished and the upload.
            if (snapshotExt.rev in alreadyIndexedRevisions) {
                logger.info {
                    "Revision ${snapshotExt.rev} is already indexed, skipping indexing"
                }
                progressReporter.revisionAlreadyIndexed(snapshotExt.rev)
                return@use
            }

            val profileInputs =
                if (repositoryProfileUploadEnabled) {
                    // Collected before indexing starts, from the same open files provider.
                    collectRepositoryProfileInputs(snapshot, projectDir, embWorkspaceProvider, gitLocalFilesProvider)
                } else {
                    null
                }

            // With git, the log is searched for an indexed revision related to the current one;
            // without git, the first listed indexed revision is used as is.
            val nearestIndexedRevision = if (usesGit && gitProviders != null) {
                GitLogUtils.findNearestIndexedRevisionInLog(
                    gitProviders = gitProviders,
                    indexedRevisionsSorted = alreadyIndexedRevisions,
                    projectDir = projectDir,
                    currentRevision = snapshotExt.rev,
                )
            } else {
                // An empty list gives null here, which forces a full index.
                alreadyIndexedRevisions.firstOrNull()
            }

            if (nearestIndexedRevision != null) {
                // Git diff is used only when it is both available and requested; otherwise changes
                // are found without git against the same base revision.
                if (usesGit && gitProviders != null && useGitDiff) {
                    updateProjectFilesWithGitDiff(
                        projectDir,
                        snapshotExt,
                        embWorkspaceProvider,
                        gitProviders,
                        fileIndexer,
                        gitLocalFilesProvider,
                        nearestIndexedRevision
                    )
                } else {
                    updateProjectFilesWithoutGitDiff(
                        projectDir,
                        snapshotExt,
                        embWorkspaceProvider,
                        fileIndexer,
                        gitLocalFilesProvider,
                        nearestIndexedRevision
                    )
                }
            } else {
                // Full indexing when no earlier indexed revision could serve as a base.
                fileIndexer.indexProjectFiles(
                    snapshotExt = snapshotExt,
                    projectDir = projectDir,
                    embWorkspaceProvider = embWorkspaceProvider,
                    gitLocalFilesProvider = gitLocalFilesProvider,
                )
            }
            profileInputs
        }
        progressReporter.indexingFinished()
        // The dry run check is repeated because inputs is null there anyway, and the upload must
        // not contact the server.
        if (!dryRun) {
            uploadRepositoryProfile(snapshot, inputs)
        }
    }
}
