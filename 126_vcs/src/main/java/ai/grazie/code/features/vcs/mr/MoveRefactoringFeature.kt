/*
 * Moves a code fragment out of a file into a new file beside it. The same move-to-new-file task
 * runs three times, differing only in the output it asks for: the rewritten current file, the new
 * file's content, and the new file's name. The returned name is checked so it stays inside the
 * current file's folder. The file is then created through the file system provider, and both
 * documents are rewritten through the editor. A missing parent, a rejected name or a missing
 * document ends the method before any text is written.
 */
package ai.grazie.code.features.vcs.mr

import ai.grazie.code.vcs.hosting.model.VcsMergeRequestHelper
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.vcs.mr.VcsMoveToNewFileTask
import ai.grazie.utils.text
import ai.grazie.code.files.model.DocumentProvider
import ai.koog.rag.base.files.FileMetadata
import ai.koog.rag.base.files.FileSystemProvider
import kotlin.random.Random

class MoveRefactoringFeature<Path : Any, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val documentEditor: DocumentProvider.Edit<Path, Document>,
    private val fs: FileSystemProvider.ReadWrite<Path>,
    private val executor: SuspendableTasksService,
    mergeRequestHelper: VcsMergeRequestHelper<Path>,
    random: Random,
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
        // A file with no parent folder gets no suggestion, and the method returns before any task
        // runs.
        val currentFileFolder = fs.parent(filePath) ?: return
        // Captured once so all three tasks below see the original text.
        val fullFileText = documentProvider.text(document).toString()
        // The three runs differ only in the Output selector. The current file's new text is held
        // until the end and written last.
        val currentFileNewContent = executor.execute(
            VcsMoveToNewFileTask.default(
                userRequest = userRequest,
                content = codeFragment,
                existingFile = fullFileText,
                output = VcsMoveToNewFileTask.Output.CURRENT_FILE_CONTENT
            )
        ).text()
        val newFileContent = executor.execute(
            VcsMoveToNewFileTask.default(
                userRequest,
                codeFragment,
                fullFileText,
                VcsMoveToNewFileTask.Output.NEW_FILE_CONTENT,
            )
        ).text()
        val newFileName = executor.execute(
            VcsMoveToNewFileTask.default(
                userRequest,
                codeFragment,
                fullFileText,
                VcsMoveToNewFileTask.Output.NEW_FILE_NAME,
            )
        ).text()
        // A name like "util/Foo.kt" passes, while "../Foo.kt", "/tmp/Foo.kt" or "C:Foo.kt" stops
        // the move.
        if (!staysInFolder(newFileName)) return
        val newFilePath = fs.joinPath(currentFileFolder, newFileName)
        val newFileLocation = fs.parent(newFilePath) ?: return
        fs.create(newFileLocation, fs.name(newFilePath), FileMetadata.FileType.File)
        val newFile = documentProvider.document(newFilePath) ?: return
        // The new file is filled before the source file loses the fragment, and only after its
        // document has been found.
        documentEditor.setText(newFile, newFileContent)
        documentEditor.setText(document, currentFileNewContent)
    }

    /**
     * Rejects empty names, names starting with a slash or backslash, names containing a colon, and
     * any ".." segment split on either separator.
     */
    private fun staysInFolder(name: String): Boolean {
        if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\") || name.contains(':')) return false
        return name.split('/', '\\').none { it == ".." }
    }
}
