/*
 * Asks an AI task to generate code from free-form instructions at a cursor offset and returns the
 * task's output as a flow of strings. The document is split around the offset, and only the text
 * before and after it is sent. The task also gets the file's language name, and each executor
 * result is mapped to its content.
 */
package ai.grazie.code.features.code

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.text.TextRange
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.code.CodeGenerateTask
import ai.grazie.code.files.model.DocumentProvider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

class CodeGenerateFeature<Path : Any, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService,
) : AiCodeFeature {

    /**
     * The offset serves as both the start and the end of the range passed to splitDocument; if
     * that split returns null, an empty flow is returned and nothing is executed.
     */
    suspend fun generate(
        instructions: String,
        path: Path,
        offset: Int
    ): Flow<String> {
        // Split around an empty range at the offset: text before and after the insertion point
        val (prefix, _, suffix) = splitDocument(documentProvider, path, TextRange(offset, offset))
            ?: return emptyFlow()
        // When the provider has no language for the path, the name of Language.unknown is sent
        // instead.
        val language = (languageProvider.language(path) ?: Language.unknown).name

        val task = CodeGenerateTask.default(instructions, prefix, suffix, language)
        return executor.execute(task).map { it.content }
    }
}
