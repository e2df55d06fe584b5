/*
 * Drives the code engine command line through main on a small temporary Kotlin project that also
 * holds one text file. The split command writes JSON lines, each a sample from a .kt file cut into
 * prefix, middle and suffix. The context command reads those lines back and, for each one, gathers
 * content from other files ranked by path distance, bounded by a file count or a total length.
 * Both tests use the split helper, so the context test relies on the split output being correct.
 */
package ai.grazie.code.features.cli

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CodeEngineTest {
    /**
     * Three Kotlin files in package a and one text file, which split must skip.
     */
    private val project: Path = Files.createTempDirectory("project").apply {
        resolve("a").createDirectories()
        resolve("a/Shapes.kt").writeText(
            "package a\n\nclass Circle(val r: Double) {\n    fun area(): Double {\n        val square = r * r\n        return Math.PI * square\n    }\n}\n\n" +
                "fun perimeter(c: Circle): Double {\n    return 2 * Math.PI * c.r\n}\n"
        )
        resolve("a/Main.kt").writeText("package a\n\nfun main() {\n    val c = Circle(2.0)\n    println(c.area())\n    println(perimeter(c))\n}\n")
        resolve("a/Other.kt").writeText("package a\n\nobject Other {\n    const val NAME = \"other\"\n}\n")
        resolve("notes.txt").writeText("not code\n")
    }

    /**
     * Each output line is parsed as its own JSON object.
     */
    private fun lines(file: Path) = file.readLines().map { Json.parseToJsonElement(it).jsonObject }
    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    /**
     * -n 4 is the per-file sample limit that the first test checks.
     */
    private fun split(output: Path) = main(arrayOf("kotlin", "split", "-i", "$project", "-o", "$output", "-n", "4", "-r", "3"))

    @Test
    fun `split writes samples of the language's files whose parts make up the file`() {
        val output = Files.createTempFile("splits", ".jsonl")
        split(output)
        val splits = lines(output)

        assertTrue(splits.isNotEmpty())
        splits.forEach {
            assertTrue(it.text("path").endsWith(".kt"))
            // Paths are relative to project, and the three parts joined together must give back
            // the whole file.
            assertEquals(project.resolve(it.text("path")).readText(), it.text("prefix") + it.text("middle") + it.text("suffix"))
        }
        // Grouping by path checks that no file gave more than 4 samples.
        assertTrue(splits.groupBy { it.text("path") }.values.all { it.size <= 4 })
        // The same seed makes the same samples.
        val again = Files.createTempFile("splits", ".jsonl")
        split(again)
        assertEquals(output.readText(), again.readText())
    }

    @Test
    fun `context collects the contexts of each split from other files within the limits`() {
        val splits = Files.createTempFile("splits", ".jsonl").also { split(it) }
        val output = Files.createTempFile("contexts", ".jsonl")
        main(arrayOf("kotlin", "context", "-i", "$project", "-o", "$output", "-s", "PathDistance", "-f", "$splits", "--max-files", "1"))
        val results = lines(output)

        // There is exactly one result line for each split line.
        assertEquals(splits.readLines().size, results.size)
        results.forEach { result ->
            val contexts = result.getValue("contexts").jsonArray.map { it.jsonObject }
            // With --max-files 1 each split gets exactly one context, and it never comes from the
            // split's own file.
            assertEquals(1, contexts.size)
            val context = contexts.single()
            assertTrue(context.text("path") != result.text("path"))
            assertEquals(project.resolve(context.text("path")).readText(), context.text("content"))
        }

        // A second run into the same output file has no file cap but limits the content length to
        // 60 characters, summed over all contexts of a split.
        main(arrayOf("kotlin", "context", "-i", "$project", "-o", "$output", "-s", "PathDistance", "-f", "$splits", "--content-length-limit", "60"))
        assertTrue(lines(output).all { result -> result.getValue("contexts").jsonArray.sumOf { it.jsonObject.text("content").length } <= 60 })
    }
}
