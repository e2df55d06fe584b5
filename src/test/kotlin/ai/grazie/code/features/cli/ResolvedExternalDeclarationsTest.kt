/*
 * Checks the ResolvedExternalDeclarations strategy through the kotlin context command. Circle is
 * declared in package a and used from package b. The split's caret sits inside println( just
 * before c.area(), and the single output line's contexts are compared.
 */
package ai.grazie.code.features.cli

import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ResolvedExternalDeclarationsTest {
    @Test
    fun `context gives the declarations in other files of the names used before the caret`() {
        val project = Files.createTempDirectory("resolved").apply {
            // Shapes.kt and Main.kt sit in different folders and packages, so the declaration can
            // only be reached through import a.Circle.
            resolve("a").createDirectories().resolve("Shapes.kt")
                .writeText("package a\n\nclass Circle(val r: Double) {\n    fun area(): Double {\n        return r * r\n    }\n}\n")
            resolve("b").createDirectories().resolve("Main.kt")
                .writeText("package b\n\nimport a.Circle\n\nfun main() {\n    val c = Circle(2.0)\n    println(c.area())\n}\n")
        }
        val splits = Files.createTempFile("splits", ".jsonl").apply {
            writeText(
                """{"path":"b/Main.kt","prefix":"package b\n\nimport a.Circle\n\nfun main() {\n    val c = Circle(2.0)\n    println(",""" +
                    """"middle":"c.area()","suffix":")\n}\n","code-engine":{"type":"line","language":"kotlin","ce-version":"1"}}""" + "\n"
            )
        }
        val output = Files.createTempFile("contexts", ".jsonl")

        main(arrayOf("kotlin", "context", "-i", "$project", "-o", "$output", "-s", "ResolvedExternalDeclarations", "-f", "$splits"))

        val contexts = Json.parseToJsonElement(output.readLines().single()).jsonObject.getValue("contexts").jsonArray.map { it.jsonObject }
        // The content is the class header alone, without its body or the area member.
        assertEquals(
            listOf("a/Shapes.kt" to "class Circle(val r: Double)"),
            contexts.map { it.getValue("path").jsonPrimitive.content to it.getValue("content").jsonPrimitive.content },
        )
    }
}
