/*
 * Builds the AI completion task that BaseCompletionHandler uses for Java sources, with the Java
 * completion language set and the Java directories to ignore. createCompletionTask chooses a
 * multi-line or a one-line task and passes both the same document provider, workspace provider,
 * file-system selector and encoder.
 */
package ai.grazie.code.lsp.server.languages.java

import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.java.JavaAiOneLineCompletionTask
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiMultiLineCompletionTask
import ai.grazie.code.features.java.completion.context.javaDirsToIgnore
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseCompletionHandler
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder

import java.nio.file.Path

class JavaCompletionHandler(clients: Clients) : BaseCompletionHandler(
    clients, LanguageSet.Completion.Jet.java, javaDirsToIgnore
) {
    override fun createCompletionTask(
        encoder: StarCoderTextEncoder,
        isMultiline: Boolean
    ): AiCompletionTask<Path> {
        // A new JVMWorkspaceProvider is created on every call, from the workspace folders as read
        // at that moment. When isMultiline is true this returns KotlinAiMultiLineCompletionTask;
        // otherwise it returns JavaAiOneLineCompletionTask.
        return if (isMultiline) KotlinAiMultiLineCompletionTask(
            LSPDocumentProvider,
            JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
            JVMFileSystemProvider.Select,
            encoder
        )
        else JavaAiOneLineCompletionTask(
            LSPDocumentProvider,
            JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
            JVMFileSystemProvider.Select,
            encoder
        )
    }
}
