/*
 * Tests two Kotlin context helpers: the PSI declarations provider, which renders a file's public
 * API as signatures, and the collector that turns import lines into package names.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.kotlin.completion.context.path.KotlinImportedPathCollector
import ai.grazie.code.features.kotlin.completion.context.providers.PsiKotlinDeclarationsProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest

class KotlinContextTest {
    @Test
    fun `public declarations keep signatures and class members, without bodies and private members`() = runTest {
        val file = Files.createTempFile("Shapes", ".kt").apply {
            writeText(
                "package a\n\nimport b.C\n\nclass Circle(val r: Double) {\n    private val cache = 1\n    fun area(): Double {\n        return r * r\n    }\n}\n\n" +
                    "private fun helper() = 1\n\nfun perimeter(c: Circle): Double {\n    return 2 * c.r\n}\n"
            )
        }
        // Package and import lines go, as do the private member and the private top-level
        // function. Function bodies are cut at their signature, while the class keeps its braces
        // around its member signatures.
        assertEquals(
            "class Circle(val r: Double) {\n    fun area(): Double\n}\nfun perimeter(c: Circle): Double",
            PsiKotlinDeclarationsProvider(JVMDocumentProvider).publicDeclarations(file),
        )
    }

    @Test
    fun `a private declaration with other modifiers is left out`() = runTest {
        val file = Files.createTempFile("Jobs", ".kt").apply {
            writeText("package a\n\nprivate suspend fun load() = 1\n\nfun run() = 2\n")
        }
        // private still hides the function when suspend follows it.
        assertEquals("fun run() = 2", PsiKotlinDeclarationsProvider(JVMDocumentProvider).publicDeclarations(file))
    }

    @Test
    fun `imports name their packages, a star import the package itself`() {
        // a.b.C and a.b.D give a.b once, in first-seen order, and c.d.* gives c.d. The trailing
        // semicolon of e.f is dropped, and import G, with no dot, gives nothing.
        assertEquals(
            listOf("a.b", "c.d", "e"),
            KotlinImportedPathCollector.importedPackages(listOf("import a.b.C", "import a.b.D", "import c.d.*", "import e.f;", "import G")),
        )
    }
}
