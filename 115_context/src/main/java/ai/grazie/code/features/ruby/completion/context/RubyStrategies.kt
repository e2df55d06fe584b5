package ai.grazie.code.features.ruby.completion.context

import ai.grazie.code.features.completion.tasks.ruby.RubyAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import java.io.File

/**
 * Factory named like the task class, so callers construct it as if by constructor; the workspace
 * holds only the given root project.
 */
fun RubyAiOneLineCompletionTask(
    root: File,
    encoder: TextEncoder,
): RubyAiOneLineCompletionTask<File, File> {
    return RubyAiOneLineCompletionTask<File, File>(
        documents = JVMDocumentProvider,
        workspace = JVMWorkspaceProvider(rootProjects = setOf(root)),
        fs = JVMFileSystemProvider.Select,
        encoder = encoder,
    )
}
