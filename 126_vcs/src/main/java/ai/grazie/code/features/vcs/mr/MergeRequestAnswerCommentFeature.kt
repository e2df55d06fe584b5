/*
 * Handles a reviewer's comment on a merge request by classifying it with AI tasks and acting on
 * the result. The commented document and its selected fragment are loaded first, then a
 * classification task picks a ReviewerMessageType. A question gets an AI-written answer posted as
 * a reply through the merge request helper. A refactoring request is classified again and handed
 * to the move or the local refactoring feature, and no reply is posted. Any other type ends
 * without action.
 */
package ai.grazie.code.features.vcs.mr

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.vcs.hosting.model.VcsMergeRequestHelper
import ai.grazie.code.vcs.model.GitBranch
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.vcs.mr.VcsAnswerMrQuestionTask
import ai.grazie.model.task.library.v2.vcs.mr.VcsDetermineMrCommentTypeTask
import ai.grazie.model.task.library.v2.vcs.mr.VcsDetermineRequestedRefactoringTypeTask
import ai.grazie.utils.text
import ai.grazie.code.files.model.DocumentProvider
import ai.koog.rag.base.files.FileSystemProvider

import kotlin.random.Random

class MergeRequestAnswerCommentFeature<Path, Document: Any>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val documentEditor: DocumentProvider.Edit<Path, Document>,
    private val fs: FileSystemProvider.ReadWrite<Path>,
    private val mergeRequestHelper: VcsMergeRequestHelper<Path>,
    private val executor: SuspendableTasksService,
) : AiCodeFeature {
    /**
     * One Random instance is passed to both refactoring features, so they draw from a single
     * shared generator.
     */
    private val random = Random.Default

    private val localRefactoringFeature = LocalFileRefactoringFeature(documentProvider, documentEditor, executor, mergeRequestHelper, random)
    private val moveFeature = MoveRefactoringFeature(documentProvider, documentEditor, fs, executor, mergeRequestHelper, random)

    suspend fun answerCodeComment(
        commentId: String,
        commentMessage: String,
        reviewerName: String,
        branch: GitBranch,
        mergeRequestId: String,
        commentedFilePath: Path,
        codeRange: DocumentProvider.DocumentRange,
    ) {
        // If the path does not resolve to a document, the method returns silently and nothing is
        // posted.
        val commentedFile = documentProvider.document(commentedFilePath) ?: return
        val codeFragment = documentProvider.textFragment(commentedFile, codeRange)
        val messageType = executor.execute(
            task = VcsDetermineMrCommentTypeTask.default(comment = commentMessage, selection = codeFragment)
        ).text { it.content }.let {
            // The model output is trimmed and uppercased before lookup, so " question\n" matches
            // QUESTION. Text that matches no constant falls back to OTHER instead of throwing.
            runCatching { ReviewerMessageType.valueOf(it.trim().uppercase()) }.getOrDefault(ReviewerMessageType.OTHER)
        }
        val answer = when (messageType) {
            ReviewerMessageType.QUESTION -> {
                // The whole file text goes to the answer task alongside the fragment, so the
                // answer can use surrounding code.
                val fileText = documentProvider.text(commentedFile).toString()
                executor.execute(
                    task = VcsAnswerMrQuestionTask.default(comment = commentMessage, codeFragment, fileText)
                ).text { it.content }
            }
            else -> when (messageType) {
                ReviewerMessageType.REFACTORING -> {
                    // This lookup throws when the text is not exactly a RefactoringType constant
                    // name.
                    val refactoringType = executor.execute(
                        task = VcsDetermineRequestedRefactoringTypeTask.default(
                            comment = commentMessage, selection = codeFragment
                        )
                    ).text { it.content }.let { RefactoringType.valueOf(it) }

                    // Only MOVE_TO_ANOTHER_FILE goes to the move feature, which alone receives
                    // file system access; the other four handled types call the local feature with
                    // identical arguments.
                    when (refactoringType) {
                        RefactoringType.MOVE_TO_ANOTHER_FILE -> moveFeature.perform(branch, commentedFilePath, codeRange, commentMessage, reviewerName)
                        RefactoringType.MOVE_LOCALLY -> localRefactoringFeature.perform(branch, commentedFilePath, codeRange, commentMessage, reviewerName)
                        RefactoringType.RENAME -> localRefactoringFeature.perform(branch, commentedFilePath, codeRange, commentMessage, reviewerName)
                        RefactoringType.USE_OTHER_METHOD -> localRefactoringFeature.perform(branch, commentedFilePath, codeRange, commentMessage, reviewerName)
                        RefactoringType.DEDUPLICATE -> localRefactoringFeature.perform(branch, commentedFilePath, codeRange, commentMessage, reviewerName)
                        RefactoringType.OTHER -> { /* ignored */ }
                    }
                    // Returning here means a refactoring request never reaches replyToComment, so
                    // the answer value is produced only in the QUESTION branch.
                    return
                }
                else -> return
            }
        }

        // The reply is attached to the original comment by its id, within the given branch and
        // merge request.
        mergeRequestHelper.replyToComment(
            commentId,
            branch,
            mergeRequestId,
            answer,
        )
    }
}
