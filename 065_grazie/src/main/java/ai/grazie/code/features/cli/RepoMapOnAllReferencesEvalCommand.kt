/*
 * Standalone command that builds a reference-based repo map for a project directory, reports how
 * long the build took, and prints the files most relevant to a set of personalization tags. It
 * ignores the same Java and Kotlin paths as the repomap-on-references command. All of the work
 * runs inside one runBlocking scope.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.java.cli.completion.context.javaPathsToIgnore
import ai.grazie.code.features.kotlin.completion.context.kotlinDirsToIgnore
import ai.grazie.code.features.repomap.cli.buildWorkspaceSnapshot
import ai.grazie.code.features.repomap.cli.references.buildRepoMapOnAllReferences
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.types.path
import java.nio.file.Path
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.time.measureTimedValue

internal class RepoMapOnAllReferencesEvalCommand : CliktCommand(name = "repomap-on-references-eval") {
    private val project: Path by argument(name = "project", help = "Path to a project")
        .path(mustExist = true, canBeFile = false, mustBeReadable = true)

    /**
     * A single argument that holds space-separated tags, split apart before ranking.
     */
    private val personalization: String by argument(name = "personalization", help = "Personalization tags")

    override fun run() = runBlocking {
        println("Building a RepoMap on all references for $project. Supported languages: Java, Kotlin, Python, JavaScript, TypeScript")
        // measureTimedValue is inline and its lambda has no receiver, so `this` inside it is still
        // the runBlocking scope.
        val (repoMap, time) = measureTimedValue {
            val pathsToIgnore = listOf(javaPathsToIgnore, kotlinDirsToIgnore)
            val snapshot = buildWorkspaceSnapshot(
                project,
                Regex(pathsToIgnore.joinToString("|") { "(${it.pattern})" })
            )
            buildRepoMapOnAllReferences(snapshot, this).also {
                // freeze runs as a child of runBlocking, so the timed block does not wait for it,
                // but run does not return until it finishes.
                launch {
                    it.freeze()
                }
            }
        }
        println("RepoMap is ready in $time")

        println("Top 10 most relevant files to the personalization \"$personalization\"")
        // The tags are split on single spaces into a set, so a repeated tag counts only once.
        repoMap.dumpGraph(null, true, 10, System.out, personalization.split(' ').toSet())
    }
}
