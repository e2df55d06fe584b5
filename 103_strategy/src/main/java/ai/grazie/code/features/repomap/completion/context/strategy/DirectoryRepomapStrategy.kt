/*
 * Assembles a context collection strategy that gathers completion context from whole files chosen
 * by a directory-based repomap path collector. That collector, given both file system providers,
 * the workspace, reference and resolve providers, picks the paths, and a FullFileExtractor reads
 * their full text through the document provider. The strategy applies no path pickers and a single
 * allContextPicker for text. The one configuration object is split, with its path collector part
 * going to the collector and its common part going to the strategy.
 */
package ai.grazie.code.features.repomap.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentFileCache
import ai.grazie.code.features.repomap.completion.context.path.DirectoryRepomapPathCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.WorkspaceProvider

/**
 * The same workspaceProvider goes to both the collector and the strategy, and the same
 * documentProvider goes to both the extractor and the strategy as dp. The default cache is a new
 * CurrentFileCache created on each call, so two strategies built without a cache argument do not
 * share one. Reference is bounded by Any here, so it cannot be a nullable type.
 */
fun <Path : Any, Document, Reference: Any> directoryRepomapStrategy(
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    referenceProvider: ReferenceProvider<Path, Reference>,
    resolveProvider: ResolveProvider<Path, Reference>,
    documentProvider: DocumentProvider<Path, Document>,
    configuration: DirectoryRepomapStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentFileCache(),
): ContextCollectionStrategy<Path> = ContextCollectionStrategy(
    pathCollector = PathContextCollector(
        pathCollector = DirectoryRepomapPathCollector(
            fileSystemProviderSelect,
            fileSystemProviderRead,
            workspaceProvider,
            referenceProvider,
            resolveProvider = resolveProvider,
            configuration = configuration.pathCollectorConfiguration,
        ),
        extractor = FullFileExtractor(documentProvider),
    ),
    pathPickers = listOf(),
    textPickers = listOf(allContextPicker()),
    workspaceProvider = workspaceProvider,
    dp = documentProvider,
    configuration = configuration.commonStrategyConfiguration,
    cache = cache,
)
