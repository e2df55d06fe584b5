/*
 * Defines the "evaluate-with-index" subcommand. It evaluates a patch file against an artifact
 * directory with evaluateWithIndexArtifact, then writes the returned reference counts to the
 * output path.
 */
package ai.grazie.code.features.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.path

import kotlin.io.path.bufferedWriter

import kotlinx.coroutines.runBlocking

class EvaluateWithIndexCommand : CliktCommand(name = "evaluate-with-index")
{
    private val artifactDir by option(
        "--artifact-dir",
        help = "Artifact dir created by build-symbol-index"
    ).path(mustExist = true, canBeFile = false).required()

    private val patchPath by option("--patch-path", help = "Path to a patch file")
        .path(mustExist = true, canBeDir = false).required()

    private val outputPath by option(
        "-o",
        "--output-path",
        help = "Path to save the output file"
    ).path(canBeDir = false).required()

    override fun run(): Unit = runBlocking {
        val metrics = evaluateWithIndexArtifact(artifactDir, patchPath)
        // The four counts are written unlabeled, one per line, so readers rely on this order:
        // total, resolved pre-existing, resolved to patch, unresolved; use closes the writer even
        // if a write fails.
        outputPath.bufferedWriter().use { w ->
            w.appendLine(metrics.totalRefs.toString())
            w.appendLine(metrics.resolvedPreExistingRefs.toString())
            w.appendLine(metrics.resolvedToPatchRefs.toString())
            w.appendLine(metrics.unresolvedRefs.toString())
        }
    }
}
