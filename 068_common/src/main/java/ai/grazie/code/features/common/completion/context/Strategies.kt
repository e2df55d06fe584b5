/*
 * Builds the JVM-backed context collection strategies for code completion and returns them keyed
 * by strategy name. Each wrapper below fills the same-named factory in the strategy package with
 * the JVM language, file system and document providers. Wrappers that search the project wrap
 * `root` in a fresh workspace provider, and those that use editor activity pass along the optional
 * mock data directory. One encoder, loaded up front, is shared only with the RAG strategy.
 */
package ai.grazie.code.features.common.completion.context

import ai.grazie.code.activity.jvm.JVMEditorActivityProvider
import ai.grazie.code.features.common.completion.context.extractor.RAGSettings
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyFileStrategy
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.StarCoderLoader
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * Every call loads the encoder again and builds new providers for each strategy, so nothing is
 * shared between two returned maps.
 */
fun commonContextCollectionStrategies(
    queriedLanguages: LanguageSet,
    root: File,
    editorActivityMockDataDir: File? = null
): Map<String, LegacyContextCollectionStrategy<File>> {
    // Loading the encoder blocks until it is ready
    val encoder = runBlocking { StarCoderTextEncoder.load(StarCoderLoader) }

    // The file strategy comes straight from the strategy package, while the rest go through the
    // wrappers below. The value 20 is the TF-IDF index size and also the recent files limit.
    val strategies = listOf(
        legacyFileStrategy(),
        legacyDirectoryStrategy(queriedLanguages),
        legacyPathDistanceStrategy(queriedLanguages, root),
        legacyIntersectionOverUnionStrategy(queriedLanguages, root),
        legacyTFIDFStrategy(20, queriedLanguages, root),
        legacyRecentFilesSnippetsStrategy(20, queriedLanguages, editorActivityMockDataDir),
        legacyFullLineRagStrategy(RAGSettings(), queriedLanguages, root, editorActivityMockDataDir, encoder),
    )

    // `associateBy` keeps the last strategy for a repeated name, so a name clash would leave the
    // map with fewer than seven entries.
    return strategies.associateBy { it.name }
}

/**
 * The fully qualified call reaches the strategy package's factory, not this wrapper, which has the
 * same name.
 */
fun legacyDirectoryStrategy(queriedLanguages: LanguageSet): LegacyContextCollectionStrategy<File> =
    ai.grazie.code.features.common.completion.context.strategy.legacyDirectoryStrategy(
        queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMDocumentProvider,
    )

fun legacyPathDistanceStrategy(queriedLanguages: LanguageSet, root: File): LegacyContextCollectionStrategy<File> {
    // The workspace covers only the single `root` directory.
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))

    return ai.grazie.code.features.common.completion.context.strategy.legacyPathDistanceStrategy(
        queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, workspaceProvider, JVMDocumentProvider,
    )
}

fun legacyIntersectionOverUnionStrategy(queriedLanguages: LanguageSet, root: File): LegacyContextCollectionStrategy<File> {
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))

    return ai.grazie.code.features.common.completion.context.strategy.legacyIntersectionOverUnionStrategy(
        queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, workspaceProvider, JVMDocumentProvider,
    )
}

fun legacyTFIDFStrategy(maxIndexSize: Int, queriedLanguages: LanguageSet, root: File): LegacyContextCollectionStrategy<File> {
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))

    return ai.grazie.code.features.common.completion.context.strategy.legacyTFIDFStrategy(
        maxIndexSize, queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, workspaceProvider, JVMDocumentProvider,
    )
}

fun legacyRecentFilesSnippetsStrategy(
    recentFilesLimit: Int,
    queriedLanguages: LanguageSet,
    editorActivityMockDataDir: File? = null,
): LegacyContextCollectionStrategy<File> {
    // A null `editorActivityMockDataDir` is passed to the provider unchanged.
    val editorActivityProvider = JVMEditorActivityProvider(editorActivityMockDataDir)

    return ai.grazie.code.features.common.completion.context.strategy.legacyRecentFilesSnippetsStrategy(
        recentFilesLimit, queriedLanguages, JVMLanguageProvider, editorActivityProvider, JVMDocumentProvider,
    )
}

fun legacyFullLineRagStrategy(
    settings: RAGSettings,
    queriedLanguages: LanguageSet,
    root: File,
    editorActivityMockDataDir: File? = null,
    encoder: TextEncoder,
): LegacyContextCollectionStrategy<File> {
    // This strategy needs both project files and editor activity, so it builds both providers. It
    // uses the encoder it is given rather than loading its own.
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))
    val editorActivityProvider = JVMEditorActivityProvider(editorActivityMockDataDir)

    return ai.grazie.code.features.common.completion.context.strategy.legacyFullLineRagStrategy(
        settings, queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, workspaceProvider, editorActivityProvider, JVMDocumentProvider, encoder,
    )
}
