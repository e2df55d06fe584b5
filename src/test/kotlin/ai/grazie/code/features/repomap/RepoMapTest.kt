/*
 * Builds a repo map from all references across a small mixed Python and Kotlin folder. It checks
 * the map's files, ranking, personalisation by names, important files, definition lookup and graph
 * dump.
 */
package ai.grazie.code.features.repomap

import ai.grazie.code.features.repomap.cli.buildWorkspaceSnapshot
import ai.grazie.code.features.repomap.cli.references.buildRepoMapOnAllReferences
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

class RepoMapTest {
    private val root: Path = Files.createTempDirectory("repomap")

    private fun file(name: String, text: String): Path = root.resolve(name).also { it.writeText(text) }

    @Test
    fun `files that others call rank first, and personalisation follows the names asked for`() = runBlocking {
        val util = file("util.py", "def helper():\n    return 1\n\ndef unused():\n    pass\n")
        val a = file("a.py", "from util import helper\n\ndef run_a():\n    return helper()\n")
        val b = file("b.py", "from util import helper\n\ndef run_b():\n    return helper() + helper()\n")
        val main = file("Main.kt", "fun main() {\n    start()\n}\n")
        val start = file("Start.kt", "fun start() {}\n")
        // Matches Regex("ignored"), so it is expected neither among the map's files nor as a place
        // that defines helper.
        file("ignored.py", "def helper():\n    pass\n")

        val map = coroutineScope {
            // Built inside coroutineScope, which waits for any work launched in the passed scope
            // before the map is checked.
            buildRepoMapOnAllReferences(buildWorkspaceSnapshot(root, Regex("ignored")), this)
        }

        assertEquals(setOf(util, a, b, main, start), map.files)
        // With no names asked for, util.py ranks first, since both a.py and b.py reference helper.
        assertEquals(util, map.getScores(emptySet()).keys.first())
        // Asking for start moves Start.kt to the top.
        assertEquals(start, map.getScores(setOf("start")).keys.first())
        // Main.kt calls start, so with a limit of 1 its one important file is Start.kt.
        assertEquals(listOf(start), map.getImportantFilesFor(main, 1))
        // The fuzzy lookup matches HELP to helper regardless of case and lists it once; the exact
        // lookup finds nothing.
        assertEquals(listOf("helper"), map.getDefinitions("HELP", fuzzy = true).map { it.first }.toList())
        assertEquals(emptyList(), map.getDefinitions("HELP").toList())

        val out = ByteArrayOutputStream()
        map.dumpGraph(out = PrintStream(out))
        // b.py calls helper twice, so its edge to util.py has weight 2.0.
        assertTrue("$b -> $util 2.0 [helper]" in out.toString(), out.toString())
    }
}
