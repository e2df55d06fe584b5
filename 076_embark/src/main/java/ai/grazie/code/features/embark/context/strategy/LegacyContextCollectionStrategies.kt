/*
 * Adapts the EmbArk strategies to the legacy interface. Each factory looks up an
 * EmbArkStrategyConfiguration under the key "EmbArkQuery" and returns null when that entry is
 * absent or of another type. Otherwise it wraps a lambda that builds the strategy in a
 * LegacyContextCollectionStrategyDelegate with a fixed name and description. The caller's
 * preScoreLimit is forwarded to the delegate unchanged.
 */
package ai.grazie.code.features.embark.context.strategy

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.files.model.WorkspaceProvider
import ai.grazie.code.files.model.DocumentProvider
import kotlin.time.Duration

/**
 * With the default empty configurations map, this always returns null because the lookup finds
 * nothing. preScoreLimit defaults to Int.MAX_VALUE.
 */
fun <Path, Document> legacyEmbarkByCurrentSnippetTextStrategy(
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    configurations: Map<String, Any> = emptyMap(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path>? {
    // A null result here skips the whole strategy, so callers must handle a null return instead of
    // expecting a delegate.
    val configuration = effectiveConfiguration<EmbArkStrategyConfiguration<Path>>(configurations, "EmbArkQuery") ?: return null

    return LegacyContextCollectionStrategyDelegate(
        name = "EmbArkByCurrentSnippet",
        description = "Queries EmbArk indexes by snippet from current file",
        strategy = {
            embarkByCurrentSnippetTextStrategy(
                workspaceProvider = workspaceProvider,
                documentProvider = documentProvider,
                configuration = configuration,
            )
        },
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
    )
}

/**
 * This uses the same lookup key as the snippet factory, so one stored configuration drives both
 * strategies.
 */
fun <Path, Document> legacyEmbarkByCurrentFullTextStrategy(
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    configurations: Map<String, Any> = emptyMap(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path>? {
    val configuration = effectiveConfiguration<EmbArkStrategyConfiguration<Path>>(configurations, "EmbArkQuery") ?: return null

    // Unlike the snippet factory, this one takes the soft timeout from
    // configuration.customSoftTimeout when it is set. If that value is null, the caller's
    // softTimeout is used; otherwise the configured value wins, whether it is larger or smaller.
    return LegacyContextCollectionStrategyDelegate(
        name = "EmbArkByCurrentFullText",
        description = "Queries EmbArk indexes by full content of the current file",
        strategy = {
            embarkByCurrentFullTextStrategy(
                workspaceProvider = workspaceProvider,
                documentProvider = documentProvider,
                configuration = configuration,
            )
        },
        preScoreLimit = preScoreLimit,
        softTimeout = configuration.customSoftTimeout ?: softTimeout,
    )
}

// Returns the configuration stored under the given name, or null (with a warning) if it is missing or of another type
private inline fun <reified Configuration : Any> effectiveConfiguration(
    configurations: Map<String, Any>,
    name: String,
): Configuration? {
    val configuration = configurations[name]

    // The map's values are non-null Any, so a null here can only mean the key is absent.
    if (configuration == null) {
        println("WARNING: No configuration for $name, skipping the strategy")
        return null
    }

    // The reified check cannot see type arguments, because they are erased at runtime. For
    // EmbArkStrategyConfiguration<Path>, only the class is verified and not its Path argument.
    if (configuration !is Configuration) {
        println("WARNING: Configuration for $name is not a ${Configuration::class.simpleName}, skipping the strategy")
        return null
    }

    return configuration
}
