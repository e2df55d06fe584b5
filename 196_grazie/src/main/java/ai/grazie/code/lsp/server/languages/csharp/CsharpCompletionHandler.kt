/*
 * Supplies C# completion tasks to BaseCompletionHandler, which is set up with the C# Jet
 * completion language set; only the choice of task is overridden here.
 */
package ai.grazie.code.lsp.server.languages.csharp

import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.JetAllAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.csharp.CSharpAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseCompletionHandler
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import java.nio.file.Path

class CsharpCompletionHandler(clients: Clients) :
    BaseCompletionHandler(clients, LanguageSet.Completion.Jet.CSharp) {
    override fun createCompletionTask(
        encoder: StarCoderTextEncoder,
        isMultiline: Boolean
    ): AiCompletionTask<Path> {
        // The multiline task is generic and takes the language set explicitly, while the one-line
        // task is C#-specific and takes none; either way a new workspace provider is built from
        // the workspace folders read at the time of this call.
        return if (isMultiline) JetAllAiMultiLineCompletionTask(
            LSPDocumentProvider,
            JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
            JVMFileSystemProvider.Select,
            encoder,
            LanguageSet.Completion.Jet.CSharp
        )
        else CSharpAiOneLineCompletionTask(
            LSPDocumentProvider,
            JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
            JVMFileSystemProvider.Select,
            encoder
        )
    }
}
