/*
 * Supplies the Python-specific completion task for the shared completion flow in
 * BaseCompletionHandler, which is built with the Python entry of the completion language set. The
 * base class passes in the encoder and whether a multi-line suggestion is wanted. This handler
 * only picks the multi-line or the one-line Python task, and wires both to the same document,
 * workspace and file-system providers.
 */
package ai.grazie.code.lsp.server.languages.python

import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.python.PythonAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.python.PythonAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseCompletionHandler
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder

import java.nio.file.Path

class PythonCompletionHandler(clients: Clients) :
  BaseCompletionHandler(clients, LanguageSet.Completion.Jet.python) {

    override fun createCompletionTask(
        encoder: StarCoderTextEncoder,
        isMultiline: Boolean
    ): AiCompletionTask<Path> {
        // Both branches build a fresh workspace provider from the workspace folder set read at
        // call time, so no provider is kept between requests.
        return if (isMultiline) {
            PythonAiMultiLineCompletionTask(
                LSPDocumentProvider,
                JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
                JVMFileSystemProvider.Select,
                encoder
            )
        } else {
            PythonAiOneLineCompletionTask(
                LSPDocumentProvider,
                JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
                JVMFileSystemProvider.Select,
                encoder
            )
        }
    }
}
