package ai.grazie.code.features.code

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.text.TextRange
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.code.CodeRewriteTask
import ai.grazie.code.files.model.DocumentProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

/**
 * A feature for rewriting code based on user instructions.
 * It splits the given document around the selected range and generates the rewritten code using a task executor.
 *
 * @param Path The type of the path to the document.
 * @param Document The type of the document content.
 * @property documentProvider A provider for accessing document content.
 * @property languageProvider A provider for determining the language of the document.
 * @property executor A tasks service for executing the code rewrite task.
 */
public class CodeRewriteFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService,
) : AiCodeFeature {

    /**
     * Generates the rewritten code based on the given instructions and document parts.
     *
     * @param instructions The user instructions for rewriting the code.
     * @param path The path to the document containing the code to be rewritten.
     * @param range The range of text in the document to be rewritten.
     * @return A flow of the rewritten code, or an empty flow if the document could not be split.
     */
    public suspend fun generate(
        instructions: String,
        path: Path,
        range: TextRange,
    ): Flow<String> {
        // A null split ends the call early with an empty flow, so no language lookup and no task
        // run happen for that path and range.
        val documentParts = splitDocument(documentProvider, path, range) ?: return emptyFlow()
        // Looked up only after the split succeeds.
        val documentLanguage = languageProvider.language(path) ?: Language.unknown
        // Only the content of each streamed item is passed on, so callers get plain text chunks in
        // the order the executor emits them. The selection, prefix and suffix come from the same
        // split, so together they cover the document around the range.
        return executor
            .execute(CodeRewriteTask.default(
                instructions = instructions,
                selection = documentParts.selection,
                prefix = documentParts.prefix,
                suffix = documentParts.suffix,
                languageName = documentLanguage.name,
            ))
            .map { it.content }
    }
}
