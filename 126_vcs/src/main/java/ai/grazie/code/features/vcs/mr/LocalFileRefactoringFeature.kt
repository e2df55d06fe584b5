package ai.grazie.code.features.vcs.mr

import ai.grazie.code.vcs.hosting.model.VcsMergeRequestHelper
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.vcs.mr.VcsLocalRefactoringTask
import ai.grazie.utils.text
import ai.grazie.code.files.model.DocumentProvider
import kotlin.random.Random

/**
 * On-the-fly refactoring feature in a VCS context.
 *
 * This class extends [BaseMRSuggestionFeature] and provides a mechanism for in-place
 * modification of a file by using an AI service executor. It is designed to handle
 * localized file refactoring tasks.
 */
class LocalFileRefactoringFeature<Path, Document : Any>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val documentEditor: DocumentProvider.Edit<Path, Document>,
    private val executor: SuspendableTasksService,
    mergeRequestHelper: VcsMergeRequestHelper<Path>,
    random: Random
) : BaseMRSuggestionFeature<Path, Document>(documentProvider, mergeRequestHelper, random) {
    /**
     * Changes the given document in place and returns nothing.
     */
    override suspend fun modifySuggestedBranch(
        filePath: Path,
        document: Document,
        codeFragment: String,
        userRequest: String
    ) {
        // Taken as a String snapshot before the suspending call below.
        val fullFileText = documentProvider.text(document).toString()
        val call = VcsLocalRefactoringTask.default(userRequest, codeFragment, fullFileText)
        val result = executor.execute(call)
        val newFileText = result.text()
        // The whole document is set to the task result, so that result is treated as the complete
        // new file, not just the rewritten fragment.
        documentEditor.setText(document, newFileText)
    }
}
