/*
 * Builds two legacy context-collection strategies, each wrapping a repo-map based strategy in
 * LegacyContextCollectionStrategyDelegate with a fixed name, a description that embeds
 * preScoreLimit, and the given preScoreLimit and softTimeout. The inner strategy is built by a
 * lambda, so its configuration is resolved from the configurations map only when the delegate
 * invokes that lambda, not when the factory is called. The private effectiveConfiguration helper
 * does that lookup by strategy name and checks the stored value's type at runtime, falling back to
 * a freshly constructed default.
 */
package ai.grazie.code.features.repomap.completion.context.strategy

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.WorkspaceProvider

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import kotlin.time.Duration

/**
 * Looks its configuration up under the key "DirectoryRepomap", so with the default empty map each
 * invocation of the lambda prints a warning and uses DirectoryRepomapStrategyConfiguration(). With
 * preScoreLimit 20, the description reads "Builds RepoMap using files in the current directory,
 * provides top-20 files using PageRank".
 */
fun <Path : Any, Document> legacyDirectoryRepomapStrategy(
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    referenceProvider: ReferenceProvider<Path, SyntaxNode>,
    resolveProvider: ResolveProvider<Path, SyntaxNode>,
    documentProvider: DocumentProvider<Path, Document>,
    preScoreLimit: Int,
    softTimeout: Duration,
    configurations: Map<String, Any?> = mapOf(),
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    name = "DirectoryRepomap",
    description = "Builds RepoMap using files in the current directory, provides top-$preScoreLimit files using PageRank",
    { directoryRepomapStrategy(
        fileSystemProviderSelect,
        fileSystemProviderRead,
        workspaceProvider,
        referenceProvider,
        resolveProvider,
        documentProvider,
        effectiveConfiguration(configurations, "DirectoryRepomap", DirectoryRepomapStrategyConfiguration())
    ) },
    preScoreLimit = preScoreLimit,
    softTimeout = softTimeout,
)

/** The configuration is looked up in the lambda, like the DirectoryRepomap one. */
fun <Path : Any, Reference> legacySimilarPlacesByRepomapStrategy(
    fileSystemProvider: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    getRepoMap: () -> RepoMap<Path, Reference>,
    documentProvider: DocumentProvider<Path, *>,
    preScoreLimit: Int,
    softTimeout: Duration,
    configurations: Map<String, Any?> = mapOf(),
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    name = "SimilarPlacesByRepomap",
    description = "Snippets of the top-$preScoreLimit files by RepoMap PageRank for the names on the current line",
    { similarPlacesByRepomapStrategy(
        fileSystemProvider,
        workspaceProvider,
        getRepoMap,
        documentProvider,
        effectiveConfiguration(configurations, "SimilarPlacesByRepomap", SimilarPlacesByRepomapStrategyConfiguration())
    ) },
    preScoreLimit = preScoreLimit,
    softTimeout = softTimeout,
)

/**
 * Returns the configuration stored under [name] if it has the expected type,
 * otherwise prints a warning and falls back to [defaultConfiguration].
 */
private inline fun <reified Configuration> effectiveConfiguration(
    configurations: Map<String, Any?>,
    name: String,
    defaultConfiguration: Configuration
): Configuration =
    when (val any = configurations.get(name)) {
        // A missing key and a key explicitly mapped to null both land here, since Map.get returns
        // null in either case.
        null -> {
            println("WARNING: No configuration for $name, using default")
            defaultConfiguration
        }
        // The reified type parameter makes this runtime check possible; only the class is checked,
        // not any generic type arguments, which are erased.
        !is Configuration -> {
            // KClass.simpleName is null for anonymous or local classes, so the message would then
            // print "null".
            println("WARNING: Configuration for $name is not a ${Configuration::class.simpleName}, using default")
            defaultConfiguration
        }
        else -> any
    }
