/*
 * Picks the JavaScript completion task by request kind: multi-line requests get the generic Jet
 * multi-line task, single-line ones get the JavaScript one-line task. Both read documents through
 * LSPDocumentProvider, files through JVMFileSystemProvider.Select and workspace roots from
 * CodeEngineWorkspaceService, with the encoder the caller supplies.
 */
package ai.grazie.code.lsp.server.languages.javascript

import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.JetAllAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.javascript.JavaScriptAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseCompletionHandler
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import java.nio.file.Path

class JavaScriptCompletionHandler(clients: Clients) : BaseCompletionHandler(
    clients = clients,
    languageSet = LanguageSet.Completion.Jet.javaScript
) {
    /**
     * Only isMultiline decides the task type, and each call builds a new workspace provider from
     * the folder set read at that moment.
     */
    override fun createCompletionTask(
        encoder: StarCoderTextEncoder,
        isMultiline: Boolean
    ): AiCompletionTask<Path> = if (isMultiline)
        /**
         * supportedLanguages repeats the JavaScript set given to the base handler as languageSet.
         */
        JetAllAiMultiLineCompletionTask(
            documentProvider = LSPDocumentProvider,
            workspaceProvider = JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
            fs = JVMFileSystemProvider.Select,
            encoder = encoder,
            supportedLanguages = LanguageSet.Completion.Jet.javaScript
        )
    else JavaScriptAiOneLineCompletionTask(
        documentProvider = LSPDocumentProvider,
        workspaceProvider = JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
        fs = JVMFileSystemProvider.Select,
        encoder = encoder
    )
}
