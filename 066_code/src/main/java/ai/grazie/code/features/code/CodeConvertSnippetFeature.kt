/*
 * Turns a snippet into another language by running a CodeConvertSnippetLangTask on the injected
 * executor and streaming the content of each result.
 */
package ai.grazie.code.features.code

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.Language
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.code.CodeConvertSnippetLangTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

public class CodeConvertSnippetFeature(
    private val executor: SuspendableTasksService
) : AiCodeFeature {
    public suspend fun convert(
        sourceLanguage: Language,
        targetLanguage: Language,
        snippet: String,
    ): Flow<String> {
        // An unknown source language falls back to a generic description, so the task still gets a
        // source name.
        val sourceLang = sourceLanguage.takeIf { it != Language.unknown }?.name ?: "some programming language"
        // An unknown target returns the snippet unchanged as a one-item flow, and the executor is
        // never called.
        val targetLang = targetLanguage.takeIf { it != Language.unknown }?.name
            ?: return flowOf(snippet)

        val task = CodeConvertSnippetLangTask.default(sourceLang, targetLang, snippet)
        return executor.execute(task).map { it.content }
    }
}
