/*
 * Builds a Scala one-line completion task wired to JVM document, workspace and file-system
 * providers, using the caller's text encoder.
 */
package ai.grazie.code.features.scala.completion.context

import ai.grazie.code.features.completion.tasks.scala.ScalaAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import java.nio.file.Path

/**
 * Shares the task type's name so it reads like a constructor call; the workspace provider receives
 * a one-element set holding just root.
 */
fun ScalaAiOneLineCompletionTask(root: Path, encoder: TextEncoder): ScalaAiOneLineCompletionTask<Path, Path> = ScalaAiOneLineCompletionTask(
    documentProvider = JVMDocumentProvider,
    workspaceProvider = JVMWorkspaceProvider(setOf(root)),
    fs = JVMFileSystemProvider.Select,
    encoder = encoder
)
