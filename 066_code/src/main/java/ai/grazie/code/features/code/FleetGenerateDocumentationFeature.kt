/*
 * Streams generated documentation for a selected range of a document. The whole text is read by
 * path, and the selection is cut from it. A language name is resolved, all of it goes into one
 * task, and each streamed result is reduced to its content string.
 */
package ai.grazie.code.features.code

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.text.TextRange
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.code.fleet.FleetGenerateDocumentationTask
import ai.grazie.code.files.model.DocumentProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

public class FleetGenerateDocumentationFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService
) : AiCodeFeature {
    public suspend fun generate(path: Path, range: TextRange, objectName: String?): Flow<String> {
        // No document text means nothing to document
        val documentText = Documents.textByPath(documentProvider, path) ?: return emptyFlow()
        // The range is applied through the TextRange extension in Utils, so it has to lie within
        // the document text.
        val selectionText = documentText.substring(range)
        // A path with no known language still yields a name, via Language.unknown.
        val languageId = (languageProvider.language(path) ?: Language.unknown).name
        val task = FleetGenerateDocumentationTask.default(
            selectionText,
            documentText,
            objectName,
            languageId
        )
        // Each result the executor emits becomes one string in the returned flow.
        return executor.execute(task).map { it.content }
    }
}
