/*
 * Builds EmbArk context-collection strategies. embarkStrategy combines a path collector and an
 * EmbarkContextExtractor into a PathContextCollector. The extractor searches with
 * configuration.query and the supplied search query provider. The two public variants both use
 * CurrentPathCollector and differ only in which query provider they pass. Results go through
 * allContextPicker, which is the only post-processor, and there are no pre-processors.
 */
package ai.grazie.code.features.embark.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.path.CurrentPathCollector
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentFileCache
import ai.grazie.code.features.embark.context.extractor.EmbarkContextExtractor
import ai.grazie.code.features.embark.context.extractor.EmbarkSearchQueryByFullTextProvider
import ai.grazie.code.features.embark.context.extractor.EmbarkSearchQueryBySnippetProvider
import ai.grazie.code.features.embark.context.extractor.EmbarkSearchQueryProvider
import ai.grazie.code.files.model.WorkspaceProvider
import ai.grazie.code.files.model.DocumentProvider

/**
 * Only configuration.query is read from the configuration. The same documentProvider goes to both
 * the extractor and the strategy, so both read documents through one source. The strategy
 * Configuration is the default one. Unless a cache is passed, each call creates a new
 * CurrentFileCache, so strategies built by separate calls do not share a cache.
 */
fun <Path> embarkStrategy(
    configuration: EmbArkStrategyConfiguration<Path>,
    pathCollector: PathCollector<Path>,
    searchQueryProvider: EmbarkSearchQueryProvider<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentFileCache(),
): ContextCollectionStrategy<Path> =
    ContextCollectionStrategy(
        collector = PathContextCollector(
            pathCollector = pathCollector,
            contextExtractor = EmbarkContextExtractor(
                query = configuration.query,
                searchQueryProvider = searchQueryProvider,
                documentProvider = documentProvider,
            ),
        ),
        preProcessors = listOf(),
        postProcessors = listOf(allContextPicker()),
        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = ContextCollectionStrategy.Configuration(),
        cache = cache,
    )

/**
 * The snippet query provider is built from the same documentProvider that the strategy receives.
 * No cache is passed, so the CurrentFileCache default applies.
 */
fun <Path> embarkByCurrentSnippetTextStrategy(
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    configuration: EmbArkStrategyConfiguration<Path>,
): ContextCollectionStrategy<Path> = embarkStrategy(
    configuration = configuration,
    pathCollector = CurrentPathCollector(),
    searchQueryProvider = EmbarkSearchQueryBySnippetProvider(documentProvider),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
)

/**
 * This is identical to the snippet variant except that EmbarkSearchQueryByFullTextProvider forms
 * the query. The two therefore differ only in what text is used for the search.
 */
fun <Path> embarkByCurrentFullTextStrategy(
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    configuration: EmbArkStrategyConfiguration<Path>,
): ContextCollectionStrategy<Path> = embarkStrategy(
    configuration = configuration,
    pathCollector = CurrentPathCollector(),
    searchQueryProvider = EmbarkSearchQueryByFullTextProvider(documentProvider),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
)
