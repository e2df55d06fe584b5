/*
 * Asks an AI task to find errors in a selected range of a document and returns the task's output
 * as a flow of strings. splitDocument cuts the document into prefix, range content and suffix, and
 * all three go into the task together with the file's language name.
 */
package ai.grazie.code.features.code

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.text.TextRange
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.code.CodeFindErrorsTask
import ai.grazie.code.files.model.DocumentProvider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

class CodeFindErrorsFeature<Path : Any, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService,
) : AiCodeFeature {
    suspend fun generate(
        path: Path,
        range: TextRange
    ): Flow<String> {
        // If splitDocument returns null, the caller gets an empty flow and no task is executed.
        val (prefix, rangeContent, suffix) = splitDocument(documentProvider, path, range) ?: return emptyFlow()
        // A path without a known language still yields a name, that of Language.unknown.
        val language = (languageProvider.language(path) ?: Language.unknown).name

        val task = CodeFindErrorsTask.default(rangeContent, prefix, suffix, language)
        // Each result from the executor is reduced to its content string.
        return executor.execute(task).map { it.content }
    }
}
