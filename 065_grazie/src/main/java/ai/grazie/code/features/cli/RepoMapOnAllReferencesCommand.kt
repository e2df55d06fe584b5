/*
 * Implements the "repomap-on-references" command by building a repo map for the given project from
 * all references. It first builds a workspace snapshot that skips Java and Kotlin ignore paths,
 * then builds the map in the caller's coroutine scope.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.java.cli.completion.context.javaPathsToIgnore
import ai.grazie.code.features.kotlin.completion.context.kotlinDirsToIgnore
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.features.repomap.cli.buildWorkspaceSnapshot
import ai.grazie.code.features.repomap.cli.references.buildRepoMapOnAllReferences
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class RepoMapOnAllReferencesCommand : RepoMapCommand(name = "repomap-on-references") {
    override suspend fun buildRepoMap(cs: CoroutineScope): RepoMap<Path, *> {
        val pathsToIgnore = listOf(javaPathsToIgnore, kotlinDirsToIgnore)
        // The two ignore patterns A and B become one regex "(A)|(B)". Wrapping each in a group
        // keeps an alternation inside one pattern from merging with the other.
        val snapshot = buildWorkspaceSnapshot(
            project,
            Regex(pathsToIgnore.joinToString("|") { "(${it.pattern})" })
        )
        return buildRepoMapOnAllReferences(snapshot, cs)
    }
}
