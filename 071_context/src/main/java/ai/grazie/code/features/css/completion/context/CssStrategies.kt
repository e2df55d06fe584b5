/*
 * Builds a CSS one-line completion task over a single root directory, using JVM-backed document,
 * workspace and file-system providers.
 */
package ai.grazie.code.features.css.completion.context

import ai.grazie.code.features.completion.tasks.css.CssAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import java.nio.file.Path

fun CssAiOneLineCompletionTask(root: Path, encoder: TextEncoder): CssAiOneLineCompletionTask<Path, Path> {
    // The workspace is limited to the one given root, so only files under it are visible to the
    // task.
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))
    // Paths serve as both type arguments.
    return CssAiOneLineCompletionTask(JVMDocumentProvider, workspaceProvider, JVMFileSystemProvider.Select, encoder)
}
