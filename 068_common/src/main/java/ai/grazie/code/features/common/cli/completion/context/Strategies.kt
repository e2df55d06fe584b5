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

import java.io.File

import kotlinx.coroutines.runBlocking

/**
 * root has no default, yet it follows the defaulted dirsToIgnore. A positional call must therefore
 * pass dirsToIgnore as well, or name root.
 */
fun commonContextCollectionStrategies(
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex? = null,
    root: File,
    editorActivityMockDataDir: File? = null,
    configurations: Map<String, Any> = mapOf()
): List<LegacyContextCollectionStrategy<File>> {
    // runBlocking holds the calling thread until the StarCoder encoder is loaded. Each call to
    // this function loads a new encoder, and only the full-line RAG strategy below uses it.
    val encoder = runBlocking { StarCoderTextEncoder.load(StarCoderLoader) }
    // The list holds seven strategies in a fixed order. TF-IDF gets a maxIndexSize of 20, and
    // recent-files snippets gets a recentFilesLimit of 20.
    return listOf(
        legacyFileStrategy(configurations),
        legacyDirectoryStrategy(queriedLanguages, dirsToIgnore, configurations),
        legacyPathDistanceStrategy(queriedLanguages, dirsToIgnore, root, configurations),
        legacyIntersectionOverUnionStrategy(queriedLanguages, dirsToIgnore, root, configurations),
        legacyTFIDFStrategy(20, queriedLanguages, dirsToIgnore, root, configurations),
        legacyRecentFilesSnippetsStrategy(20, queriedLanguages, dirsToIgnore, root, editorActivityMockDataDir, configurations),
        legacyFullLineRagStrategy(queriedLanguages, dirsToIgnore, root, editorActivityMockDataDir, encoder, configurations)
    )
}

/**
 * This is the only strategy built with an empty root set for its workspace provider, so it takes
 * no root parameter. The others all use setOf(root).
 */
fun legacyDirectoryStrategy(queriedLanguages: LanguageSet, dirsToIgnore: Regex?, configurations: Map<String, Any> = mapOf()): LegacyContextCollectionStrategy<File> = legacyDirectoryStrategy(
    queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(emptySet(), dirsToIgnore), JVMDocumentProvider, configurations = configurations
)

fun legacyPathDistanceStrategy(queriedLanguages: LanguageSet, dirsToIgnore: Regex?, root: File, configurations: Map<String, Any> = mapOf()): LegacyContextCollectionStrategy<File> = legacyPathDistanceStrategy(
    queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(setOf(root), dirsToIgnore), JVMDocumentProvider, configurations = configurations
)

fun legacyIntersectionOverUnionStrategy(queriedLanguages: LanguageSet, dirsToIgnore: Regex?, root: File, configurations: Map<String, Any> = mapOf()): LegacyContextCollectionStrategy<File> = legacyIntersectionOverUnionStrategy(
    queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(setOf(root), dirsToIgnore), JVMDocumentProvider, configurations = configurations
)

fun legacyTFIDFStrategy(
    maxIndexSize: Int,
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: File,
    configurations: Map<String, Any> = mapOf()
): LegacyContextCollectionStrategy<File> = legacyTFIDFStrategy(
    maxIndexSize, queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(setOf(root), dirsToIgnore), JVMDocumentProvider, configurations = configurations
)

/**
 * editorActivityMockDataDir goes straight to JVMEditorActivityProvider. This strategy uses only
 * the Read file-system provider, not Select.
 */
fun legacyRecentFilesSnippetsStrategy(
    recentFilesLimit: Int,
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: File,
    editorActivityMockDataDir: File? = null,
    configurations: Map<String, Any> = mapOf()
): LegacyContextCollectionStrategy<File> = legacyRecentFilesSnippetsStrategy(
    recentFilesLimit, queriedLanguages, JVMLanguageProvider,
    JVMWorkspaceProvider(setOf(root), dirsToIgnore),
    JVMEditorActivityProvider(editorActivityMockDataDir),
    JVMDocumentProvider, JVMFileSystemProvider.Read, configurations = configurations
)

/**
 * encoder has no default, yet it follows the defaulted editorActivityMockDataDir. A positional
 * call must therefore pass editorActivityMockDataDir as well, or name encoder.
 */
fun legacyFullLineRagStrategy(
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: File,
    editorActivityMockDataDir: File? = null,
    encoder: TextEncoder,
    configurations: Map<String, Any> = mapOf()
): LegacyContextCollectionStrategy<File> = legacyFullLineRagStrategy(
    queriedLanguages, JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(setOf(root), dirsToIgnore), JVMEditorActivityProvider(editorActivityMockDataDir),
    JVMDocumentProvider, encoder, configurations = configurations
)
