/*
 * Moves a code fragment from a file into a new file when modifying a suggested merge-request
 * branch. The task service is called three times with the same request, fragment and full text to
 * get the rewritten current file, the new file's content and the new file's name. Names that could
 * leave the current folder are rejected. The new file is then created and filled, and the current
 * document is rewritten last.
 */
package ai.grazie.code.features.vcs.mr

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.vcs.hosting.model.VcsMergeRequestHelper
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.vcs.mr.VcsMoveToNewFileTask
import ai.grazie.utils.text
import kotlin.random.Random

class MoveRefactoringFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val documentEditor: DocumentProvider.Edit<Path, Document>,
    private val filesCreator: FileSystemProvider.Write<Path>,
    private val filesSelector: FileSystemProvider.Select<Path>,
    private val executor: SuspendableTasksService,
    mergeRequestHelper: VcsMergeRequestHelper<Path>,
    random: Random,
) : BaseMRSuggestionFeature<Path, Document>(documentProvider, mergeRequestHelper, random) {

    override suspend fun modifySuggestedBranch(filePath: Path, document: Document, codeFragment: String, userRequest: String) {
        // A file with no parent folder is skipped before any task runs.
        val currentFileFolder = filesSelector.parent(filePath) ?: return
        val fullFileText = documentProvider.text(document).toString()

        val currentFileNewContent = executor.execute(
            VcsMoveToNewFileTask.default(userRequest, codeFragment, fullFileText, VcsMoveToNewFileTask.Output.CURRENT_FILE_CONTENT)
        ).text()

        val newFileContent = executor.execute(
            VcsMoveToNewFileTask.default(userRequest, codeFragment, fullFileText, VcsMoveToNewFileTask.Output.NEW_FILE_CONTENT)
        ).text()

        val newFileName = executor.execute(
            VcsMoveToNewFileTask.default(userRequest, codeFragment, fullFileText, VcsMoveToNewFileTask.Output.NEW_FILE_NAME)
        ).text()

        // Rejection happens before any file is created, so nothing changes on disk.
        if (!staysInsideFolder(newFileName)) return

        val newFilePath = filesSelector.fromRelativeString(currentFileFolder, newFileName)

        // The name may contain subfolders, so this parent can be below currentFileFolder.
        val newFileLocation = filesSelector.parent(newFilePath) ?: return

        filesCreator.create(newFileLocation, filesSelector.name(newFilePath), FileMetadata.FileType.File)

        val newFile = documentProvider.document(newFilePath) ?: return

        documentEditor.setText(newFile, newFileContent)
        // The current file is rewritten only after the new file is found and filled, so the
        // fragment is not lost when the earlier steps return early.
        documentEditor.setText(document, currentFileNewContent)
    }

    /**
     * For example, "util/Foo.kt" passes, while "/a.kt", "C:\a.kt" and "x/../../a.kt" fail.
     */
    private fun staysInsideFolder(relativeName: String): Boolean {
        if (relativeName.startsWith("/") || relativeName.startsWith("\\")) return false
        if (relativeName.length > 1 && relativeName[1] == ':') return false
        return relativeName.split('/', '\\').none { it == ".." }
    }
}
