/*
 * Explains a selected range of a document by splitting the document around it, looking up the
 * path's language and running a CodeExplainTask on the executor, streaming the content of each
 * result.
 */
package ai.grazie.code.features.code

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.text.TextRange
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.code.CodeExplainTask
import ai.grazie.code.files.model.DocumentProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

public class CodeExplainFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService
) : AiCodeFeature {
    public suspend fun generate(path: Path, range: TextRange): Flow<String> {
        // If splitDocument yields null, an empty flow is returned and no task runs.
        val (prefix, selection, suffix) = splitDocument(documentProvider, path, range) ?: return emptyFlow()

        // A path with no known language is sent under the name of Language.unknown.
        val language = (languageProvider.language(path) ?: Language.unknown).name
        val task = CodeExplainTask.default(selection, prefix, suffix, language)
        return executor.execute(task).map { it.content }
    }
}
