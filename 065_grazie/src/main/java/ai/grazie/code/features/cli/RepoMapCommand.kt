package ai.grazie.code.features.cli

import ai.grazie.code.features.repomap.RepoMap
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.types.path
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** Builds the RepoMap of a [project] and prints it: each edge between two files with the names it carries. */
abstract class RepoMapCommand(name: String) : CliktCommand(name = name, help = "Build a RepoMap of a project and print its edges") {
    protected val project: Path by argument(name = "project", help = "Path to a project")
        .path(mustExist = true, canBeFile = false, mustBeReadable = true)

    abstract suspend fun buildRepoMap(cs: CoroutineScope): RepoMap<Path, *>

    override fun run() = runBlocking {
        val repoMap = buildRepoMap(this)
        repoMap.freeze()
        repoMap.dumpGraph()
    }
}
