/*
 * Builds a Rust one-line AI completion task for one root directory, wiring JVM document and file
 * system providers to a workspace holding only that root.
 */
package ai.grazie.code.features.rust.completion.context

import ai.grazie.code.features.completion.tasks.rust.RustAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import java.nio.file.Path

/**
 * Suppression lets this factory be capitalized like the task type it returns.
 */
@Suppress("FunctionName")
fun RustAiOneLineCompletionTask(
    root: Path,
    encoder: TextEncoder,
): RustAiOneLineCompletionTask<Path, Path> {
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))
    return RustAiOneLineCompletionTask(JVMDocumentProvider, workspaceProvider, JVMFileSystemProvider.Select, encoder)
}
