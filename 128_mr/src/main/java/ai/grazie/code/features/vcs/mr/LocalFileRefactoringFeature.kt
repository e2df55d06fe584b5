/*
 * Changes the suggested branch by sending the reviewer's request, the commented fragment and the
 * full file text to a refactoring task, then writes the task's text result back into the document.
 */
package ai.grazie.code.features.vcs.mr

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.vcs.hosting.model.VcsMergeRequestHelper
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.vcs.mr.VcsLocalRefactoringTask
import ai.grazie.utils.text
import kotlin.random.Random

class LocalFileRefactoringFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val documentEditor: DocumentProvider.Edit<Path, Document>,
    private val executor: SuspendableTasksService,
    mergeRequestHelper: VcsMergeRequestHelper<Path>,
    random: Random
) : BaseMRSuggestionFeature<Path, Document>(
    documentProvider = documentProvider,
    mergeRequestHelper = mergeRequestHelper,
    random = random
) {
    override suspend fun modifySuggestedBranch(
        filePath: Path,
        document: Document,
        codeFragment: String,
        userRequest: String
    ) {
        // The full text is read before setText overwrites it, so the task sees the fragment
        // together with its surrounding file.
        val fullFileText = documentProvider.text(document).toString()
        // The task output replaces the whole document, not just the commented range.
        documentEditor.setText(
            document,
            executor.execute(
                VcsLocalRefactoringTask.default(userRequest, codeFragment, fullFileText)
            ).text()
        )
    }

}
