/*
 * Builds a C# one-line completion task over java.nio paths, wiring JVM document, workspace and
 * file-system providers together with the caller's text encoder.
 */
package ai.grazie.code.features.csharp.completion.context

import ai.grazie.code.features.completion.tasks.csharp.CSharpAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder

import java.nio.file.Path

fun CSharpAiOneLineCompletionTask(root: Path, encoder: TextEncoder): CSharpAiOneLineCompletionTask<Path, Path> {
    // The workspace provider is given a one-element set, so root is the only workspace root passed
    // in.
    return CSharpAiOneLineCompletionTask(
        JVMDocumentProvider, JVMWorkspaceProvider(setOf(root)), JVMFileSystemProvider.Select, encoder
    )
}
