package ai.grazie.code.features.completion.tasks

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.prepareJetParameters
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.textByPath
import ai.grazie.model.jet.Context
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

/** A code completion task of the AI platform: which task runs, for which languages, and with what parameters. */
interface AiCompletionTask<Path> {
    val taskID: TaskID
    val supportedLanguages: LanguageSet

    /** The parameters for completing at [offset] in [path] with [context]; null when the file can't be completed. */
    suspend fun prepareParams(path: Path, offset: Int, context: Flow<CollectedContext<Path>>): TaskParameters?
}

/**
 * The parameters of a Jet completion task for [offset] in [path]: the text before and after the caret, the path
 * relative to its root and the context, cut to the model's token budget. Null when the document can't be read.
 */
suspend fun <Path, Document> prepareCompleteJetParams(
    documentProvider: DocumentProvider<Path, Document>,
    encoder: TextEncoder,
    path: Path,
    offset: Int,
    context: Flow<CollectedContext<Path>>,
    prefixKey: TaskParameters.Key<String>,
    suffixKey: TaskParameters.Key<String>,
    filepathKey: TaskParameters.Key<String>,
    contextKey: TaskParameters.Key<Context>,
    relativePath: suspend (Path) -> String?,
): TaskParameters? {
    val text = documentProvider.textByPath(path) ?: return null
    val position = offset.coerceIn(0, text.length)
    val parameters = prepareJetParameters(encoder, text.take(position), text.drop(position), path, context, toRelativeFilePath = relativePath)
    return TaskParameters.build {
        add(prefixKey, parameters.prefix)
        add(suffixKey, parameters.suffix)
        add(filepathKey, parameters.filepath)
        add(contextKey, parameters.context)
    }
}

/**
 * Completes code with [task] on the AI platform through [client]: collects the [contexts] for the place, prepares
 * the task's parameters and returns the answer as it comes, joined. An empty answer where the file's language is not
 * one of the task's or its parameters can't be prepared.
 */
open class TaskAiRawCompletionFeatureBase<Path>(
    private val client: SuspendableAPIGatewayClient,
    private val task: AiCompletionTask<Path>,
    private val languageProvider: LanguageProvider<Path>,
    private val contexts: (Path, Int) -> Flow<CollectedContext<Path>>,
) {
    suspend fun execute(path: Path, offset: Int): String {
        val language = languageProvider.language(path) ?: return ""
        if (language !in task.supportedLanguages) return ""
        val parameters = task.prepareParams(path, offset, contexts(path, offset)) ?: return ""
        return client.tasks().execute(TaskCall(task.taskID, parameters)).toList().joinToString("")
    }
}
