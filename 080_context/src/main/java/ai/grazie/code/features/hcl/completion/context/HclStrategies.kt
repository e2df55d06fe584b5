/*
 * Builds HCL completion components for a single root directory by passing JVM-backed document,
 * workspace, file-system, language and text-search providers into generic factories. Each function
 * is a standalone factory, and the strategy list delegates to the directory variables-and-locals
 * builder below.
 */
package ai.grazie.code.features.hcl.completion.context

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.completion.tasks.hcl.HclAiOneLineCompletionTask
import ai.grazie.code.features.hcl.completion.legacyHclDirectoryVariablesAndLocalsStrategy
import ai.grazie.code.features.hcl.completion.providers.HclVariablesProvider
import ai.grazie.code.features.hcl.completion.providers.RegexHclVariablesProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.JVMTextSearchProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import java.nio.file.Path

/**
 * Returns a one-element list holding the directory variables-and-locals strategy for root.
 */
fun hclContextCollectionStrategies(root: Path): List<LegacyContextCollectionStrategy<Path>> {
    return listOf(legacyHclDirectoryVariablesAndLocalsStrategy(root))
}

fun HclAiOneLineCompletionTask(root: Path, encoder: TextEncoder): HclAiOneLineCompletionTask<Path, Path> {
    // Four arguments cannot match this two-parameter function, so the call resolves to the
    // imported task constructor rather than recursing.
    return HclAiOneLineCompletionTask(
        JVMDocumentProvider,
        JVMWorkspaceProvider(setOf(root)),
        JVMFileSystemProvider.Select,
        encoder
    )
}

fun legacyHclDirectoryVariablesAndLocalsStrategy(
    root: Path,
    variablesProvider: HclVariablesProvider<Path> = RegexHclVariablesProvider(JVMDocumentProvider),
): LegacyContextCollectionStrategy<Path> {
    // One workspace instance is shared by the strategy and the text search provider, so both see
    // the same root.
    val workspaceProvider = JVMWorkspaceProvider(setOf(root), null)

    // Resolves to the imported six-parameter overload.
    return legacyHclDirectoryVariablesAndLocalsStrategy(
        JVMLanguageProvider,
        JVMFileSystemProvider.Select,
        workspaceProvider,
        JVMDocumentProvider,
        JVMTextSearchProvider.Plain(JVMFileSystemProvider.Read, JVMFileSystemProvider.Select, workspaceProvider),
        variablesProvider
    )
}
