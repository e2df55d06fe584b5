/*
 * Builds a shell one-line completion task for one JVM workspace root, pairing fixed document,
 * workspace and file-system providers with the caller's encoder.
 */
package ai.grazie.code.features.shell.completion.context

import ai.grazie.code.features.completion.tasks.shell.ShellAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder

import java.nio.file.Path

/**
 * The inner four-argument call resolves to the task constructor, not back to this two-argument
 * function, and the workspace is scoped only to root.
 */
fun ShellAiOneLineCompletionTask(root: Path, encoder: TextEncoder): ShellAiOneLineCompletionTask<Path, Path> = ShellAiOneLineCompletionTask(
  JVMDocumentProvider,
  JVMWorkspaceProvider(setOf(root)),
  JVMFileSystemProvider.Select,
  encoder
)
