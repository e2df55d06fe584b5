/*
 * Builds a symbol index artifact from a one-file repository, then deletes the repository so only
 * the copied snapshot remains. It then evaluates a patch that adds a new file against the
 * artifact. The metrics file holds four integers, one per line: total references, those resolved
 * to pre-existing code, those resolved inside the patch, and unresolved ones.
 */
package ai.grazie.code.features.cli

import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SymbolIndexArtifactTest {
    @Test
    fun `evaluate-with-index sorts the references a patch adds into pre-existing, patch and unresolved ones`() {
        val repository = Files.createTempDirectory("repository")
        repository.resolve("a").createDirectories().resolve("Shapes.kt")
            .writeText("package a\n\nclass Circle(val r: Double)\n\nfun area(c: Circle) = c.r * c.r\n")
        val patch = Files.createTempFile("change", ".patch").apply {
            writeText(
                "diff --git a/a/Use.kt b/a/Use.kt\nnew file mode 100644\n--- /dev/null\n+++ b/a/Use.kt\n@@ -0,0 +1,5 @@\n" +
                    "+package a\n+\n+fun twice(x: Double) = x * 2\n+\n+fun use() = twice(area(Circle(1.0))) + missing()\n"
            )
        }
        val artifact = Files.createTempDirectory("artifact")
        val output = Files.createTempFile("metrics", ".txt")

        main(arrayOf("build-symbol-index", "--repository-path", "$repository", "-o", "$artifact", "--copy-snapshot"))
        // With the repository gone, evaluation has only the snapshot that --copy-snapshot put into
        // the artifact.
        repository.toFile().deleteRecursively()
        main(arrayOf("evaluate-with-index", "--artifact-dir", "$artifact", "--patch-path", "$patch", "-o", "$output"))

        // Destructuring needs at least four lines. The sum check means every reference lands in
        // exactly one of the three buckets.
        val (total, preExisting, toPatch, unresolved) = output.readLines().map { it.toInt() }
        assertEquals(total, preExisting + toPatch + unresolved)
        // Checked as lower bounds. area and Circle come from Shapes.kt, twice and its parameter x
        // are declared in the patch, and missing is declared nowhere.
        assertTrue(preExisting >= 2, "area and Circle: $preExisting")
        assertTrue(toPatch >= 2, "twice and x: $toPatch")
        assertTrue(unresolved >= 1, "missing: $unresolved")
    }
}
