/*
 * Builds the AI completion task that BaseCompletionHandler uses for Kotlin sources, with the
 * Kotlin completion language set and the Kotlin directories to ignore. createCompletionTask picks
 * a multi-line or a one-line task and gives both identical providers and the encoder it was
 * passed.
 */
package ai.grazie.code.lsp.server.languages.kotlin

import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiOneLineCompletionTask
import ai.grazie.code.features.kotlin.completion.context.kotlinDirsToIgnore
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseCompletionHandler
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder

import java.nio.file.Path

class KotlinCompletionHandler(clients: Clients) : BaseCompletionHandler(
    clients, LanguageSet.Completion.Jet.kotlin, kotlinDirsToIgnore
) {
    override fun createCompletionTask(
        encoder: StarCoderTextEncoder,
        isMultiline: Boolean
    ): AiCompletionTask<Path> {
        // A new JVMWorkspaceProvider is made on each call from the workspace folders as read at
        // that time. When isMultiline is true this returns KotlinAiMultiLineCompletionTask;
        // otherwise it returns KotlinAiOneLineCompletionTask.
        return if (isMultiline) KotlinAiMultiLineCompletionTask(
            LSPDocumentProvider,
            JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
            JVMFileSystemProvider.Select,
            encoder
        )
        else KotlinAiOneLineCompletionTask(
            LSPDocumentProvider,
            JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
            JVMFileSystemProvider.Select,
            encoder
        )
    }
}
