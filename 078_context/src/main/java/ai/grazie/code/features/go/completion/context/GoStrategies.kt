/*
 * Wires a Go one-line completion task to local JVM file access, so callers supply only a project
 * root and a text encoder.
 */
package ai.grazie.code.features.go.completion.context

import ai.grazie.code.features.completion.tasks.go.GoAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder

import java.nio.file.Path

/**
 * The workspace covers just the given root path.
 */
fun GoAiOneLineCompletionTask(
    root: Path,
    encoder: TextEncoder
): GoAiOneLineCompletionTask<Path, Path> = GoAiOneLineCompletionTask(
    JVMDocumentProvider,
    JVMWorkspaceProvider(setOf(root)),
    JVMFileSystemProvider.Select,
    encoder
)
