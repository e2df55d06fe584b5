/*
 * Defines the "build-symbol-index" subcommand. It parses an existing repository directory, an
 * output directory and an optional copy flag, then runs the artifact build inside runBlocking.
 */
package ai.grazie.code.features.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.path
import kotlinx.coroutines.runBlocking

class BuildSymbolIndexArtifactCommand : CliktCommand(name = "build-symbol-index") {
    private val repositoryPath by option("--repository-path", help = "Path of a checked-out repository")
        .path(mustExist = true, canBeFile = false)
        .required()
    /**
     * The output directory does not have to exist yet; only a path to an existing file is
     * rejected.
     */
    private val outputDir by option("-o", "--output-dir", help = "Directory to store artifact (snapshot + index)")
        .path(canBeFile = false)
        .required()
    private val copySnapshot by option("--copy-snapshot", help = "Copy snapshot to the output directory")
        .flag(default = false)

    /**
     * runBlocking holds the calling thread until the build finishes.
     */
    override fun run() = runBlocking {
        buildSymbolIndexArtifact(repositoryPath, outputDir, copySnapshot)
    }
}
