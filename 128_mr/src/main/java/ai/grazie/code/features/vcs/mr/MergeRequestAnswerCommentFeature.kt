/*
 * Handles a reviewer comment on a merge request by asking the task service to classify it, then
 * either posting a generated reply or refactoring the commented code. answerCodeComment reads the
 * commented range and sends it with the comment to a classification task. A question goes to an
 * answering task, and its text is posted through replyToComment. A refactoring request goes to a
 * second classification task, which chooses between the move feature and the local refactoring
 * feature. Both features are built once per instance and share this class's document provider,
 * editor, executor, helper and random source.
 */
package ai.grazie.code.features.vcs.mr

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.vcs.hosting.model.VcsMergeRequestHelper
import ai.grazie.code.vcs.model.GitBranch
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.vcs.mr.VcsAnswerMrQuestionTask
import ai.grazie.model.task.library.v2.vcs.mr.VcsDetermineMrCommentTypeTask
import ai.grazie.model.task.library.v2.vcs.mr.VcsDetermineRequestedRefactoringTypeTask
import ai.grazie.utils.text
import kotlin.random.Random

class MergeRequestAnswerCommentFeature<Path, Document>(
  private val documentProvider: DocumentProvider<Path, Document>,
  private val documentEditor: DocumentProvider.Edit<Path, Document>,
  private val filesWriter: FileSystemProvider.Write<Path>,
  private val filesSelector: FileSystemProvider.Select<Path>,
  private val mergeRequestHelper: VcsMergeRequestHelper<Path>,
  private val executor: SuspendableTasksService,
) : AiCodeFeature {
  /**
   * This one generator is passed to both refactoring features, so they draw from the same source.
   */
  private val random = Random.Default

  private val localRefactoringFeature = LocalFileRefactoringFeature(
    documentProvider, documentEditor, executor, mergeRequestHelper, random
  )
  private val moveFeature = MoveRefactoringFeature(
    documentProvider, documentEditor, filesWriter, filesSelector, executor, mergeRequestHelper, random
  )

  suspend fun answerCodeComment(
    commentId: String,
    commentMessage: String,
    reviewerName: String,
    branch: GitBranch,
    mergeRequestId: String,
    commentedFilePath: Path,
    codeRange: DocumentProvider.DocumentRange,
  ) {
    // If the provider returns no document for the path, the method ends without classifying,
    // replying or editing anything.
    val commentedFile = documentProvider.document(commentedFilePath) ?: return
    // Only this range is sent to the classification tasks; the answering task gets the whole file
    // as well.
    val codeFragment = documentProvider.textFragment(commentedFile, codeRange)

    val messageType = text(
      executor.execute(
        VcsDetermineMrCommentTypeTask.default(comment = commentMessage, codeFragment = codeFragment)
      )
    ) { it.content }

    // A reply that names no ReviewerMessageType (after trimming, in any case) is taken as OTHER.
    when (runCatching { ReviewerMessageType.valueOf(messageType.trim().uppercase()) }.getOrDefault(ReviewerMessageType.OTHER)) {
      ReviewerMessageType.QUESTION -> {
        // The full file text gives the answering task context beyond the commented fragment.
        val fileText = documentProvider.text(commentedFile).toString()

        val answer = text(
          executor.execute(
            VcsAnswerMrQuestionTask.default(
              comment = commentMessage,
              codeFragment = codeFragment,
              file = fileText,
            )
          )
        ) {
          it.content
        }

        // The generated answer is posted as a reply to the original comment, identified by
        // commentId within this branch and merge request.
        mergeRequestHelper.replyToComment(
          commentId, branch, mergeRequestId, answer
        )
      }

      ReviewerMessageType.REFACTORING -> {
        val refactoringType = text(
          executor.execute(
            VcsDetermineRequestedRefactoringTypeTask.default(
              comment = commentMessage,
              codeFragment = codeFragment,
            )
          )
        ) {
          it.content
        }

        // The refactoring type must match a RefactoringType name exactly: an unmatched one throws
        // instead of reaching OTHER.
        when (refactoringType.let(RefactoringType::valueOf)) {
          RefactoringType.MOVE_TO_ANOTHER_FILE -> moveFeature.perform(
            branch = branch,
            filePath = commentedFilePath,
            codeRangeWithRequest = codeRange,
            userRequest = commentMessage,
            reviewerName = reviewerName,
          )

          // These four types all go to the same local refactoring feature, which receives the same
          // arguments as the move feature.
          RefactoringType.MOVE_LOCALLY,
          RefactoringType.USE_OTHER_METHOD,
          RefactoringType.DEDUPLICATE,
          RefactoringType.RENAME,
          -> localRefactoringFeature.perform(
            branch = branch,
            filePath = commentedFilePath,
            codeRangeWithRequest = codeRange,
            userRequest = commentMessage,
            reviewerName = reviewerName,
          )

          // A refactoring request of an unsupported kind gets no reply and no edit.
          RefactoringType.OTHER -> return
        }
      }

      // Comments that are neither questions nor refactoring requests are ignored without a reply.
      ReviewerMessageType.OTHER -> return
    }
  }
}
