/*
 * Turns one git commit into the items a commit-based index stores. The constructor rejects
 * descriptors whose scope is not commit-based. prepareDataToIndex may first drop the commit
 * through the optional filter, then reads the commit's diff and branches on scope. The two
 * diff-file scopes yield one item per changed file, with that file's diff, possibly summarized,
 * built into the message. Other scopes yield a single item holding the basic message and a source
 * position for each changed line. A rejected commit or a failed diff read yields an empty list.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.index.utils.CommitMessageBuilder
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.commit.CommitItemToIndex
import ai.grazie.code.indexing.model.isCommitBasedFamily
import ai.grazie.code.indexing.types.utils.FileUtils
import ai.grazie.code.indexing.vcs.diff.GitDiffUtils

import io.github.oshai.kotlinlogging.KotlinLogging

import java.nio.file.Path

class CommitDataPreparer(
    private val indexDescriptor: IndexDescriptor,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    private val llmCommitFilter: GitCommitFilter?,
    private val llmDiffSummarization: GitDiffSummarization?,
) {
    init {
        // check throws IllegalStateException while the object is being built, so a wrong scope
        // fails at construction instead of on the first commit.
        check(indexDescriptor.scope.isCommitBasedFamily())
    }

    suspend fun prepareDataToIndex(
        commit: EmbGitCommit,
        gitProviders: EmbGitProviders<Path>,
        projectDir: Path,
        stats: CommitIndexingStats,
    ): List<CommitItemToIndex> {
        val commitHash = commit.hash
        val indexScope = indexDescriptor.scope

        llmCommitFilter?.let { llmFilter ->
            if (llmFilter.filterCommit(commit) is FilterResult.Rejected) {
                // This commit is not interesting and should not be added to the index
                return emptyList()
            }
        }
        // Only these two scopes produce per-file items; every other commit-based scope takes the
        // single-item branch below.
        val withGitDiffFiles = indexScope == IndexScope.COMMIT_MESSAGES_WITH_DIFF_FILES ||
                indexScope == IndexScope.COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS
        // Any exception from the diff provider is logged, and the commit contributes no items
        // instead of propagating the failure to the caller.
        val diffString = try {
            gitProviders.diff(projectDir, commitHash to commitHash)
        } catch (e: Exception) {
            logger.warn(e) { "Ignore commit $commitHash" }
            return emptyList()
        }
        if (withGitDiffFiles) {
            val diffs = GitDiffUtils.toFileDiffList(diffString)
            return diffs.map { diff ->
                val sourcePosition = SourcePosition(FileUtils.toNormalizedPath(diff.newFileName), 0, 0, null)
                // The summarizer lambda passes stats along with the content, so summarization is
                // recorded there. With no summarizer configured, null is passed. The third
                // argument only logs a summarization failure.
                val preprocessedDiff = CommitMessageBuilder.processDiffContent(
                    diff.diffContent,
                    llmDiffSummarization?.let { summarizer ->
                        { content: String -> summarizer.summarize(content, stats) }
                    },
                    { e -> logger.warn { "Failed to summarize diff: ${e.message}" } },
                )
                val text = CommitMessageBuilder.buildMessageWithDiff(commit, preprocessedDiff)
                CommitItemToIndex(
                    text,
                    listOf(sourcePosition),
                    IndexItemType.COMMIT_MESSAGE,
                    commit.meta.timestamp.toEpochMilliseconds(),
                    commit.hash,
                )
            }
        } else {
            // Each diff position is resolved against projectDir through the file-system and
            // document providers, using the new file name and new line, so the single item points
            // at every changed location.
            val sourceFileToContent = GitDiffUtils.toGitDiffPositions(diffString)
                .map { position ->
                    GitDiffUtils.getSourcePosition(
                        projectDir = projectDir,
                        fileSystemProvider = fileSystemProvider,
                        documentProvider = documentProvider,
                        relativePath = position.newFileName,
                        line = position.newLine
                    )
                }
            val text = CommitMessageBuilder.buildBasicMessage(commit)
            logger.debug { "Git commit message length: ${text.length}" }

            // Both branches store the commit time as epoch milliseconds together with the hash, so
            // items from either scope carry the same metadata.
            return listOf(
                CommitItemToIndex(
                    text,
                    sourceFileToContent,
                    IndexItemType.COMMIT_MESSAGE,
                    commit.meta.timestamp.toEpochMilliseconds(),
                    commit.hash
                )
            )
        }

    }

    companion object {
        private val logger = KotlinLogging.logger("CommitDataPreparer")
    }
}
