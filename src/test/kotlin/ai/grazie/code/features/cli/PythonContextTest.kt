/*
 * Drives the python context command end to end. A temporary project of three Python files is
 * written, one completion split per line goes into a temporary JSONL file, and main runs over
 * both. Each output line is then read back as the path and content pairs under its contexts array.
 * The single-split helper covers the main.py split whose middle is the helper(2) call. The
 * multi-split helper lets one run cover several files, so the second test can see each split
 * resolved against its own folder.
 */
package ai.grazie.code.features.cli

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PythonContextTest {
    /**
     * util.py holds a public function, an underscore-prefixed one and a class with a method, so
     * the declarations strategy has something to drop. other.py is never imported by main.py and
     * is expected in no context.
     */
    private val project: Path = Files.createTempDirectory("python").apply {
        resolve("pkg").createDirectories()
        resolve("pkg/util.py").writeText("def helper(x):\n    return x * 2\n\n\ndef _hidden():\n    pass\n\n\nclass Tool:\n    def run(self):\n        return helper(1)\n")
        resolve("pkg/other.py").writeText("def other():\n    return 3\n")
        resolve("main.py").writeText("from pkg.util import helper\n\n\ndef main():\n    value = helper(2)\n    print(value)\n")
    }

    /**
     * Wraps the one main.py split; single() throws if the command writes no output line or more
     * than one.
     */
    private fun contexts(strategy: String): List<Pair<String, String>> = contexts(
        strategy, project,
        """{"path":"main.py","prefix":"from pkg.util import helper\n\n\ndef main():\n    value = ","middle":"helper(2)",""" +
            """"suffix":"\n    print(value)\n","code-engine":{"type":"line","language":"python","ce-version":"1"}}""" + "\n",
    ).single()

    /** The contexts of each split, one list per line of [splits], from one run over [project]. */
    private fun contexts(strategy: String, project: Path, splits: String): List<List<Pair<String, String>>> {
        val splitsFile = Files.createTempFile("splits", ".jsonl")
        splitsFile.writeText(splits)
        val output = Files.createTempFile("contexts", ".jsonl")
        // The second test relies on the output lines coming back in the same order as the split
        // lines, one per split.
        main(arrayOf("python", "context", "-i", "$project", "-o", "$output", "-s", strategy, "-f", "$splitsFile"))
        return output.readLines().map { line ->
            Json.parseToJsonElement(line).jsonObject.getValue("contexts").jsonArray
                .map { it.jsonObject.getValue("path").jsonPrimitive.content to it.jsonObject.getValue("content").jsonPrimitive.content }
        }
    }

    @Test
    fun `python context takes the imported modules, whole or as their public declarations`() {
        // The whole-module strategy returns util.py exactly as it reads from disk, and nothing
        // from other.py, which main.py does not import.
        assertEquals(listOf("pkg/util.py" to project.resolve("pkg/util.py").toFile().readText()), contexts("ImportedModulesAndPackages"))
        // The declarations strategy keeps the def and class header lines, including the nested
        // method, and drops bodies and the underscore-prefixed _hidden. The lines are joined with
        // newlines and carry no trailing newline.
        assertEquals(
            listOf("pkg/util.py" to "def helper(x):\nclass Tool:\n    def run(self):"),
            contexts("ImportedModulesAndPackagesDeclarations"),
        )
    }

    @Test
    fun `files in two folders that import the same name each get their own folder's module`() {
        // Both folders hold a helper.py and a main.py that does a bare import helper. A lookup by
        // module name alone, ignoring the importing file's folder, would hand both splits the same
        // file.
        val folders = Files.createTempDirectory("python").apply {
            for (folder in listOf("a", "b")) {
                resolve(folder).createDirectories()
                resolve("$folder/helper.py").writeText("def ${folder}_helper():\n    return 1\n")
                resolve("$folder/main.py").writeText("import helper\n\n\nvalue = helper.${folder}_helper()\n")
            }
        }
        // Two split lines concatenated, each ending in a newline, so the command reads a two-line
        // JSONL file.
        val splits = listOf("a", "b").joinToString("") { folder ->
            """{"path":"$folder/main.py","prefix":"import helper\n\n\nvalue = ","middle":"helper.${folder}_helper()",""" +
                """"suffix":"\n","code-engine":{"type":"line","language":"python","ce-version":"1"}}""" + "\n"
        }
        assertEquals(
            listOf(listOf("a/helper.py"), listOf("b/helper.py")),
            contexts("ImportedModulesAndPackages", folders, splits).map { split -> split.map { it.first } },
        )
    }
}
