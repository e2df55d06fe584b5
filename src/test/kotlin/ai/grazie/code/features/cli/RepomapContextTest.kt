/*
 * Runs the kotlin context command for one split in Main.kt, with the caret just after start(, over
 * a three-file temporary project. It reads the single output line's contexts as path and content
 * pairs. The two tests compare a strategy that takes the whole directory with one that only
 * returns places naming what the current line names.
 */
package ai.grazie.code.features.cli

import java.nio.file.Files
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RepomapContextTest {
    private fun contexts(strategy: String): List<Pair<String, String>> {
        val project = Files.createTempDirectory("repomapcontext").apply {
            // Main.kt never refers to Aux.kt, so Aux.kt can reach the output only through the
            // directory strategy.
            resolve("Aux.kt").writeText("fun unrelated() = 1\n")
            resolve("Start.kt").writeText("fun start() {}\n")
            resolve("Main.kt").writeText("fun main() {\n    start()\n}\n")
        }
        val splits = Files.createTempFile("splits", ".jsonl").apply {
            writeText(
                """{"path":"Main.kt","prefix":"fun main() {\n    start(","middle":")","suffix":"\n}\n",""" +
                    """"code-engine":{"type":"line","language":"kotlin","ce-version":"1"}}""" + "\n"
            )
        }
        val output = Files.createTempFile("contexts", ".jsonl")

        main(arrayOf("kotlin", "context", "-i", "$project", "-o", "$output", "-s", strategy, "-f", "$splits"))

        // single() makes the helper fail unless the command writes exactly one line for the one
        // split.
        return Json.parseToJsonElement(output.readLines().single()).jsonObject.getValue("contexts").jsonArray
            .map { it.jsonObject.getValue("path").jsonPrimitive.content to it.jsonObject.getValue("content").jsonPrimitive.content }
    }

    @Test
    fun `DirectoryRepomap gives the other files of the directory, those the file uses first`() {
        // Start.kt comes before Aux.kt because Main.kt calls start. Each content is the whole file
        // text.
        assertEquals(listOf("Start.kt" to "fun start() {}\n", "Aux.kt" to "fun unrelated() = 1\n"), contexts("DirectoryRepomap"))
    }

    @Test
    fun `SimilarPlacesByRepomap gives the places in other files that name what the current line names`() {
        // Aux.kt is left out because the current line names only start.
        assertEquals(listOf("Start.kt" to "fun start() {}\n"), contexts("SimilarPlacesByRepomap"))
    }
}
