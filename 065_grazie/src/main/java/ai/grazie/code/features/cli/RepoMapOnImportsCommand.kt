/*
 * Builds a repository map from the project's imports. It first takes a workspace snapshot that
 * leaves out Java and Kotlin paths matched by the ignore patterns. The option then picks how
 * imports are resolved.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.java.cli.completion.context.javaPathsToIgnore
import ai.grazie.code.features.kotlin.completion.context.kotlinDirsToIgnore
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.features.repomap.cli.buildWorkspaceSnapshot
import ai.grazie.code.features.repomap.imports.ImportsMode
import ai.grazie.code.features.repomap.imports.buildRepoMapOnImports
import com.github.ajalt.clikt.parameters.options.option
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

class RepoMapOnImportsCommand : RepoMapCommand("repomap-on-imports") {
    private val importsMode: String? by option("--imports-mode", help = "Imports resolution mode: search or symbol-index")
    
    override suspend fun buildRepoMap(cs: CoroutineScope): RepoMap<Path, *> {
        // Each pattern gets its own group before the join, so any "|" inside one pattern stays
        // inside that group; a path matching either pattern is ignored.
        val pathsToIgnore = Regex(listOf(javaPathsToIgnore, kotlinDirsToIgnore).joinToString("|"){ "(${it.pattern})" })
        val snapshot = buildWorkspaceSnapshot(project, pathsToIgnore)
        // The text is lowercased first, so "Symbol-Index" also selects the symbol index; a missing
        // or unknown value falls back to search.
        val mode = when ((importsMode ?: "search").lowercase()) {
            "search" -> ImportsMode.Search
            "symbol", "symbolindex", "index", "symbol-index" -> ImportsMode.SymbolIndex
            else -> ImportsMode.Search
        }
        return buildRepoMapOnImports(
            project,
            snapshot,
            cs,
            mode = mode,
        )
    }
}
