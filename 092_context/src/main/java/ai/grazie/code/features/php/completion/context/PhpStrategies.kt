package ai.grazie.code.features.php.completion.context

import ai.grazie.code.features.completion.tasks.php.PhpAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import java.nio.file.Path

/**
 * Creates a PHP one-line completion task backed by the local file system, with [root] as the only workspace root.
 */
fun PhpAiOneLineCompletionTask(
    root: Path,
    encoder: TextEncoder
): PhpAiOneLineCompletionTask<Path, Path> {
    // The one-element set makes [root] the sole workspace root.
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))
    // Four arguments select another overload, not this two-argument function, so the call does not
    // recurse.
    return PhpAiOneLineCompletionTask(
        JVMDocumentProvider,
        workspaceProvider,
        JVMFileSystemProvider.Select,
        encoder
    )
}
