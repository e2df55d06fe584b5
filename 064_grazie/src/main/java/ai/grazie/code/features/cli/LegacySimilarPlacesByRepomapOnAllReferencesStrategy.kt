/*
 * Builds a legacy similar-places strategy whose repo map is computed over all references in one
 * workspace snapshot. The snapshot, scanned once from root without the ignored paths, supplies
 * both the workspace provider and the repo map input, so both see the same file set.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.features.repomap.cli.buildWorkspaceSnapshot
import ai.grazie.code.features.repomap.cli.references.buildRepoMapOnAllReferences
import ai.grazie.code.features.repomap.completion.context.strategy.legacySimilarPlacesByRepomapStrategy

import kotlinx.coroutines.runBlocking

import java.nio.file.Path
import kotlin.time.Duration

fun legacySimilarPlacesByRepomapOnAllReferencesStrategy(
    root: Path,
    pathsToIgnore: Regex?,
    configurations: Map<String, Any> = emptyMap(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path> {
    // The snapshot is built eagerly, the repo map lazily on first use
    val snapshot = runBlocking { buildWorkspaceSnapshot(root, pathsToIgnore) }
    // The runBlocking scope is passed as this to the builder; the default synchronized lazy builds
    // the map at most once.
    val repoMapOnAllReferences = lazy { runBlocking { buildRepoMapOnAllReferences(snapshot, this) } }

    // getRepoMap reads the lazy value on each call, so the first call builds the map and later
    // calls return the same instance.
    return legacySimilarPlacesByRepomapStrategy(
        fileSystemProvider = JVMFileSystemProvider.ReadOnly,
        workspaceProvider = snapshot.workspaceProvider,
        getRepoMap = { repoMapOnAllReferences.value },
        documentProvider = JVMDocumentProvider,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configurations = configurations
    )
}
