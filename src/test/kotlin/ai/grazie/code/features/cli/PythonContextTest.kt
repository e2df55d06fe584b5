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
    private val project: Path = Files.createTempDirectory("python").apply {
        resolve("pkg").createDirectories()
        resolve("pkg/util.py").writeText("def helper(x):\n    return x * 2\n\n\ndef _hidden():\n    pass\n\n\nclass Tool:\n    def run(self):\n        return helper(1)\n")
        resolve("pkg/other.py").writeText("def other():\n    return 3\n")
        resolve("main.py").writeText("from pkg.util import helper\n\n\ndef main():\n    value = helper(2)\n    print(value)\n")
    }

    private fun contexts(strategy: String): List<Pair<String, String>> {
        val splits = Files.createTempFile("splits", ".jsonl")
        splits.writeText(
            """{"path":"main.py","prefix":"from pkg.util import helper\n\n\ndef main():\n    value = ","middle":"helper(2)",""" +
                """"suffix":"\n    print(value)\n","code-engine":{"type":"line","language":"python","ce-version":"1"}}""" + "\n"
        )
        val output = Files.createTempFile("contexts", ".jsonl")
        main(arrayOf("python", "context", "-i", "$project", "-o", "$output", "-s", strategy, "-f", "$splits"))
        return output.readLines().single().let { Json.parseToJsonElement(it).jsonObject }.getValue("contexts").jsonArray
            .map { it.jsonObject.getValue("path").jsonPrimitive.content to it.jsonObject.getValue("content").jsonPrimitive.content }
    }

    @Test
    fun `python context takes the imported modules, whole or as their public declarations`() {
        assertEquals(listOf("pkg/util.py" to project.resolve("pkg/util.py").toFile().readText()), contexts("ImportedModulesAndPackages"))
        assertEquals(
            listOf("pkg/util.py" to "def helper(x):\nclass Tool:\n    def run(self):"),
            contexts("ImportedModulesAndPackagesDeclarations"),
        )
    }
}
