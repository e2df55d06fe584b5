/*
 * Assembles a context collection strategy whose snippets come from places a repomap marks as
 * similar, rather than from whole files. SimilarPlacesByRepomapPathCollector picks the paths using
 * the read-only file system provider, the workspace, the document provider and the getRepoMap
 * supplier. That supplier is only passed on and is not called here. A
 * SimilarPlaceSnippetByOffsetExtractor then cuts lines around each offset, and allContextPicker is
 * the only text picker.
 */
package ai.grazie.code.features.repomap.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.features.repomap.completion.context.extractor.SimilarPlaceSnippetByOffsetExtractor
import ai.grazie.code.features.repomap.completion.context.path.SimilarPlacesByRepomapPathCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider

/**
 * The extractor's window comes from linesBeforeOffset and linesAfterOffset. For example, 3 and 5
 * become linesBefore = 3 and linesAfter = 5. The default cache is a new CurrentLineCache built on
 * the same documentProvider at each call. Unlike the directory variant, Reference has no Any
 * bound, and no reference or resolve provider is taken.
 */
fun <Path : Any, Document, Reference> similarPlacesByRepomapStrategy(
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    getRepoMap: () -> RepoMap<Path, Reference>,
    documentProvider: DocumentProvider<Path, Document>,
    configuration: SimilarPlacesByRepomapStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider),
): ContextCollectionStrategy<Path> = ContextCollectionStrategy(
    pathCollector = PathContextCollector(
        pathCollector = SimilarPlacesByRepomapPathCollector(
            fileSystemProviderRead,
            workspaceProvider,
            getRepoMap,
            documentProvider,
            configuration = configuration.pathCollectorConfiguration,
        ),
        extractor = SimilarPlaceSnippetByOffsetExtractor(
            configuration = SimilarPlaceSnippetByOffsetExtractor.Configuration(
                linesBefore = configuration.linesBeforeOffset,
                linesAfter = configuration.linesAfterOffset,
            ),
            dp = documentProvider,
        ),
    ),
    pathPickers = listOf(),
    textPickers = listOf(allContextPicker()),
    workspaceProvider = workspaceProvider,
    dp = documentProvider,
    configuration = configuration.commonStrategyConfiguration,
    cache = cache,
)
