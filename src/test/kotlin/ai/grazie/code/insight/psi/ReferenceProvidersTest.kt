/*
 * Tests two reference collectors by writing source into a temporary file and comparing the texts
 * of the references they return. The Rust collector is given the file alone. The Java collector is
 * given the file plus an offset, and reads the tree through a caching syntax node provider that is
 * set up with a Java parser.
 */
package ai.grazie.code.insight.psi

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.features.java.JavaReferenceByOffsetProvider
import ai.grazie.code.features.rust.RustReferenceProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest

class ReferenceProvidersTest {
    /**
     * Prefixes the extension with a dot, so a call such as file("rs", ...) makes a temporary file
     * whose name ends in ".rs" and which holds the given text.
     */
    private fun file(extension: String, text: String): Path = Files.createTempFile("code", ".$extension").apply { writeText(text) }

    @Test
    fun `references are named by the identifier of the callee`() = runTest {
        val rust = file("rs", "fn main() {\n    util::parse(read(), 2);\n}\n")
        // For util::parse(read(), 2) the expected names are "parse" rather than "util::parse", and
        // then "read". The outer callee comes first because its name comes first in the text.
        assertEquals(listOf("parse", "read"), RustReferenceProvider(JVMLanguageProvider, JVMDocumentProvider).collectReferences(rust).map { it.text }.toList())
    }

    @Test
    fun `references before an offset come nearest first from the enclosing blocks only`() = runTest {
        // skipped() sits in the sibling method other(), and after() is at the offset itself.
        // Neither is expected in the result.
        val text = "class A {\n    void other() { skipped(); }\n    void run() {\n        first();\n        second(value);\n        after();\n    }\n}\n"
        val java = file("java", text)
        val syntaxNodeProvider = CachedSyntaxNodeProvider(JVMLanguageProvider, JVMDocumentProvider, mapOf(Language.java to { JavaPsiParser().asParser() }))
        val provider = JavaReferenceByOffsetProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider)
        // The offset is where "after" starts, so after() is not before the offset and is not
        // collected.
        val references = provider.collectReferences(java, text.indexOf("after")).map { it.text }.toList()
        // Going backwards from the offset, the argument value in second(value) is nearest, then
        // second's name, then first.
        assertEquals(listOf("value", "second", "first"), references)
    }
}
