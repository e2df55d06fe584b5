/*
 * Builds legacy context-collection strategies for completion by wiring each to JVM providers: a
 * language provider, file-system select and read providers, a workspace provider rooted at one
 * path with an optional ignore regex, a document provider and, for two strategies, an
 * editor-activity provider. Each wrapper forwards its arguments plus these providers to a
 * same-named overload that takes the providers explicitly. The common builder passes one language
 * set, ignore regex, root and configurations map to every wrapper and returns the strategies as a
 * list. Every wrapper creates its own workspace provider, so no two strategies share one instance.
 */
package ai.grazie.code.features.common.cli.completion.context

import ai.grazie.code.activity.jvm.JVMEditorActivityProvider
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyDirectoryStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyFileStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyFullLineRagStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyIntersectionOverUnionStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyPathDistanceStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyRecentFilesSnippetsStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyTFIDFStrategy
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.StarCoderLoader
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder

import java.nio.file.Path

import kotlinx.coroutines.runBlocking

/**
 * root has no default, yet it follows the defaulted pathsToIgnore. A positional call must therefore
 * pass pathsToIgnore as well, or name root. Without an [encoder], the StarCoder encoder is loaded,
 * holding the calling thread until it is ready; only the full-line RAG strategy uses it.
 */
fun commonContextCollectionStrategies(
    languageSet: LanguageSet,
    pathsToIgnore: Regex? = null,
    root: Path,
    editorActivityMockDataDir: Path? = null,
    configurations: Map<String, Any> = mapOf(),
    encoder: TextEncoder = runBlocking { StarCoderTextEncoder.load(StarCoderLoader) },
): List<LegacyContextCollectionStrategy<Path>> {
    // The list order is file, directory, path distance, intersection over union, TF-IDF, recent
    // files, full-line RAG, so any caller picking by index depends on it. Both the TF-IDF index
    // size and the recent-files limit are fixed at 20 here. The directory wrapper takes
    // configurations before root, and its call follows that order.
    return listOf(
        legacyFileStrategy(configurations),
        legacyDirectoryStrategy(languageSet, pathsToIgnore, configurations, root),
        legacyPathDistanceStrategy(languageSet, pathsToIgnore, root, configurations),
        legacyIntersectionOverUnionStrategy(languageSet, pathsToIgnore, root, configurations),
        legacyTFIDFStrategy(20, languageSet, pathsToIgnore, root, configurations),
        legacyRecentFilesSnippetsStrategy(20, languageSet, pathsToIgnore, root, editorActivityMockDataDir, configurations),
        legacyFullLineRagStrategy(languageSet, pathsToIgnore, root, editorActivityMockDataDir, encoder, configurations)
    )
}

/**
 * Without a root the workspace provider has an empty root set, and the strategy collects no file,
 * since only files in the workspace are kept. The others all use setOf(root).
 */
fun legacyDirectoryStrategy(queriedLanguages: LanguageSet, dirsToIgnore: Regex?, configurations: Map<String, Any> = mapOf(), root: Path? = null): LegacyContextCollectionStrategy<Path> = legacyDirectoryStrategy(
    queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(setOfNotNull(root), dirsToIgnore), JVMDocumentProvider, configurations = configurations
)

/**
 * Root is required here, unlike in the directory wrapper, so the workspace provider always has
 * exactly one root. Configurations is passed by name to the overload.
 */
fun legacyPathDistanceStrategy(queriedLanguages: LanguageSet, dirsToIgnore: Regex?, root: Path, configurations: Map<String, Any> = mapOf()): LegacyContextCollectionStrategy<Path> = legacyPathDistanceStrategy(
    queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(setOf(root), dirsToIgnore), JVMDocumentProvider, configurations = configurations
)

/**
 * The wiring matches the path-distance wrapper argument for argument; the two differ only in which
 * overload they call.
 */
fun legacyIntersectionOverUnionStrategy(queriedLanguages: LanguageSet, dirsToIgnore: Regex?, root: Path, configurations: Map<String, Any> = mapOf()): LegacyContextCollectionStrategy<Path> = legacyIntersectionOverUnionStrategy(
    queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(setOf(root), dirsToIgnore), JVMDocumentProvider, configurations = configurations
)

/**
 * maxIndexSize goes first and unchanged to the overload, ahead of the languages and providers; the
 * common builder passes 20.
 */
fun legacyTFIDFStrategy(
    maxIndexSize: Int,
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: Path,
    configurations: Map<String, Any> = mapOf()
): LegacyContextCollectionStrategy<Path> = legacyTFIDFStrategy(
    maxIndexSize, queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(setOf(root), dirsToIgnore), JVMDocumentProvider, configurations = configurations
)

/**
 * Unlike the other workspace-based wrappers, this one passes no Select provider, only Read. In its
 * argument order the workspace and editor-activity providers come before the document provider.
 * editorActivityMockDataDir, null by default, goes straight to JVMEditorActivityProvider.
 */
fun legacyRecentFilesSnippetsStrategy(
    recentFilesLimit: Int,
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: Path,
    editorActivityMockDataDir: Path? = null,
    configurations: Map<String, Any> = mapOf()
): LegacyContextCollectionStrategy<Path> = legacyRecentFilesSnippetsStrategy(
    recentFilesLimit, queriedLanguages, JVMLanguageProvider,
    JVMWorkspaceProvider(setOf(root), dirsToIgnore),
    JVMEditorActivityProvider(editorActivityMockDataDir),
    JVMDocumentProvider, JVMFileSystemProvider.Read, configurations = configurations
)

/**
 * encoder has no default here, so a direct caller must supply one; only the common builder falls
 * back to loading the StarCoder encoder. The workspace and editor-activity providers are built the
 * same way as in the recent-files wrapper.
 */
fun legacyFullLineRagStrategy(
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: Path,
    editorActivityMockDataDir: Path? = null,
    encoder: TextEncoder,
    configurations: Map<String, Any> = mapOf()
): LegacyContextCollectionStrategy<Path> = legacyFullLineRagStrategy(
    queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(setOf(root), dirsToIgnore), JVMEditorActivityProvider(editorActivityMockDataDir),
    JVMDocumentProvider, encoder, configurations = configurations
)
