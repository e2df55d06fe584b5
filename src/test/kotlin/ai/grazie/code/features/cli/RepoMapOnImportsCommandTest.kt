/*
 * Runs the repomap-on-imports command over a temporary project and checks the edge lines it
 * prints. Output is captured by swapping System.out for a buffer around the call to main. Only
 * lines containing an arrow are kept, each of the form source -> target weight [imported names].
 * Kotlin, Java and Python imports are covered in the default mode and with the symbol-index mode.
 */
package ai.grazie.code.features.cli

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

class RepoMapOnImportsCommandTest {
    private val project: Path = Files.createTempDirectory("imports")

    /**
     * Creates parent folders first, so nested paths such as src/geo/Shapes.kt are written in one
     * call.
     */
    private fun file(name: String, text: String): Path =
        project.resolve(name).also { it.parent.createDirectories(); it.writeText(text) }

    private fun edges(vararg options: String): List<String> {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        // System.out is restored in finally, so a command that throws does not leave later output
        // going into the buffer.
        try {
            main(arrayOf("repomap-on-imports", *options, "$project"))
        } finally {
            System.setOut(stdout)
        }
        // Keeps only edge lines and drops any other text the command prints.
        return out.toString().lines().filter { " -> " in it }
    }

    @Test
    fun `repomap-on-imports links each file to the files that declare what it imports, by search or by symbol index`() {
        val shapes = file("src/geo/Shapes.kt", "package geo\n\nclass Circle(val r: Double)\n\nclass Square(val a: Double)\n")
        val main = file("src/app/Main.kt", "package app\n\nimport geo.Circle\nimport java.util.List\n\nfun main() = println(Circle(1.0))\n")
        val point = file("src/geo/Point.java", "package geo;\n\npublic class Point {}\n")
        val user = file("src/app/User.java", "package app;\n\nimport geo.Point;\n\nclass User { Point p; }\n")
        val util = file("pkg/util.py", "def helper():\n    return 1\n")
        val script = file("run.py", "from pkg.util import helper\n\nhelper()\n")
        // A second Circle, in package other, is not expected in any edge, since Main.kt imports
        // geo.Circle. java.util.List names no project file and also yields no edge.
        file("src/other/Circle.kt", "package other\n\nclass Circle\n")

        val expected = listOf(
            "$main -> $shapes 1.0 [geo.Circle]",
            "$user -> $point 1.0 [geo.Point]",
            "$script -> $util 1.0 [pkg.util.helper]",
        ).sorted()
        // Both modes are expected to give the same three edges; sorting removes any dependence on
        // print order.
        assertEquals(expected, edges().sorted())
        assertEquals(expected, edges("--imports-mode", "symbol-index").sorted())
    }

    @Test
    fun `a parenthesized Python import keeps the names after a comment`() {
        val util = file("pkg/util.py", "def helper():\n    return 1\n")
        // The comment after the opening parenthesis must not hide helper on the next line.
        val script = file("run.py", "from pkg.util import (  # helpers\n    helper,\n)\n\nhelper()\n")
        assertEquals(listOf("$script -> $util 1.0 [pkg.util.helper]"), edges())
    }

    @Test
    fun `by symbol index, a Python import names only the module of that dotted path`() {
        val util = file("pkg/util.py", "def helper():\n    return 1\n")
        // This file also declares helper and its path ends in pkg/util.py, yet the single expected
        // edge shows it is not picked for the import.
        file("mypkg/util.py", "def helper():\n    return 2\n")
        val script = file("run.py", "from pkg.util import helper\n\nhelper()\n")
        assertEquals(listOf("$script -> $util 1.0 [pkg.util.helper]"), edges("--imports-mode", "symbol-index"))
    }
}
