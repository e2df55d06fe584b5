/*
 * Builds a Ruby one-line completion task that uses JVM document, workspace and file-system
 * providers over one directory.
 */
package ai.grazie.code.features.ruby.completion.context

import ai.grazie.code.features.completion.tasks.ruby.RubyAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import java.io.File
import java.nio.file.Path

/**
 * Named like the task class, so calls read as construction; the given root becomes the workspace's
 * only root, as a Path.
 */
fun RubyAiOneLineCompletionTask(
    root: File,
    encoder: TextEncoder,
): RubyAiOneLineCompletionTask<Path, Path> {
    return RubyAiOneLineCompletionTask<Path, Path>(
        documents = JVMDocumentProvider,
        workspace = JVMWorkspaceProvider(roots = setOf(root.toPath())),
        fs = JVMFileSystemProvider.Select,
        encoder = encoder,
    )
}
