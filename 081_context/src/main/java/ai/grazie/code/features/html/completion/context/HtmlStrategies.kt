/*
 * Builds an HTML one-line completion task for JVM files, pairing fixed document and file-system
 * providers with the caller's encoder.
 */
package ai.grazie.code.features.html.completion.context

import ai.grazie.code.features.completion.tasks.html.HtmlAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import java.nio.file.Path

/**
 * The workspace spans only the single given root, wrapped in a one-element set.
 */
fun HtmlAiOneLineCompletionTask(root: Path, encoder: TextEncoder): HtmlAiOneLineCompletionTask<Path, Path> =
    HtmlAiOneLineCompletionTask(JVMDocumentProvider, JVMWorkspaceProvider(setOf(root)), JVMFileSystemProvider.Select, encoder)
