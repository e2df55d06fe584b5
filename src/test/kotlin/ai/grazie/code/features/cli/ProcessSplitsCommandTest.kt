/*
 * Runs the python process-splits command with the drop-suffix strategy over one split file in a
 * part subfolder, then reads the file at the same relative path in the output folder. Only the
 * suffix uses os, so dropping the suffix must also drop import os. import sys is still used by the
 * prefix and stays, and the middle is left as it is.
 */
package ai.grazie.code.features.cli

import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ProcessSplitsCommandTest {
    @Test
    fun `process-splits drops the suffix and the imports that only the suffix used`() {
        val input = Files.createTempDirectory("splits")
        val output = Files.createTempDirectory("processed")
        // Each \\n in the Kotlin source becomes \n in the JSON text, which decodes to a real
        // newline.
        val prefix = "import os\\nimport sys\\n\\ndef f():\\n    return sys.argv"
        input.resolve("part").createDirectories().resolve("splits.jsonl").writeText(
            """{"path":"a.py","prefix":"$prefix","middle":"[0]","suffix":"\\n\\nprint(os.getcwd())\\n",""" +
                """"code-engine":{"type":"line","language":"python","ce-version":"1"}}""" + "\n"
        )

        main(arrayOf("python", "process-splits", "-i", "$input", "-o", "$output", "-s", "drop-suffix"))

        val split = Json.parseToJsonElement(output.resolve("part/splits.jsonl").readLines().single()).jsonObject
        assertEquals("a.py", split.getValue("path").jsonPrimitive.content)
        assertEquals("import sys\n\ndef f():\n    return sys.argv", split.getValue("prefix").jsonPrimitive.content)
        assertEquals("[0]", split.getValue("middle").jsonPrimitive.content)
        // Both an empty suffix and a lone newline are accepted.
        assertTrue(split.getValue("suffix").jsonPrimitive.content in setOf("", "\n"))
    }
}
