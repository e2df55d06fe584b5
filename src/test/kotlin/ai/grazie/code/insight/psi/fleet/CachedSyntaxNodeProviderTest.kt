/*
 * Checks that the caching provider turns files and raw texts into syntax trees, with one parser
 * per language taken from a map of factories keyed by language. Each test finds nodes by element
 * type among descendants(). It then compares their texts, or their start offsets, with positions
 * found by indexOf in the source. Parsing an unchanged file twice must return the same tree
 * object. A language that has no factory must fail with IllegalStateException.
 */
package ai.grazie.code.insight.psi.fleet

import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.findLeaf
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.element.SyntaxTokenTypes
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import kotlinx.coroutines.test.runTest
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class CachedSyntaxNodeProviderTest {
    /**
     * The map holds lambdas that build parsers, not parser instances. Rust is absent, and the last
     * test relies on that.
     */
    private val provider = CachedSyntaxNodeProvider(
        JVMLanguageProvider,
        JVMDocumentProvider,
        parsers = mapOf(Language.Java to { JavaParser() }, Language.Python to { PythonParser() }, Language.Kotlin to { KotlinParser() }),
    )

    /** Name and start offset of the first [identifier] child of each node of [type]. */
    private fun SyntaxNode.declared(type: IElementType, identifier: IElementType): List<Pair<String, Int>> =
        descendants().filter { it.type == type }.mapNotNull { it.findFirstChild(identifier) }.map { it.text to it.startOffset }.toList()

    @Test
    fun `a Java file parses into its imports, classes, methods and calls`() = runTest {
        val source = "package a;\n\nimport java.util.List;\n\n/** Doc */\npublic class Foo {\n" +
            "    private int n;\n    public List<String> run(String s) {\n        return helper(s);\n    }\n}\n"
        val file = Files.createTempFile("Foo", ".java").apply { writeText(source) }
        val tree = provider.parse(file)

        // The second parse of the same file must give the identical object, not just an equal
        // tree.
        assertSame(tree, provider.parse(file))
        assertEquals(listOf("import java.util.List;"), tree.descendants().filter { it.type == JavaSyntaxElementType.IMPORT_STATEMENT }.map { it.text }.toList())
        // "Foo" first occurs at the class name, so indexOf gives the identifier's offset.
        assertEquals(listOf("Foo" to source.indexOf("Foo")), tree.declared(JavaSyntaxElementType.CLASS, JavaSyntaxTokenType.IDENTIFIER))
        assertEquals(listOf("run" to source.indexOf("run")), tree.declared(JavaSyntaxElementType.METHOD, JavaSyntaxTokenType.IDENTIFIER))
        // "n;" is searched instead of "n" because the first "n" in the text is inside "int". The
        // semicolon pins the field name.
        assertEquals(listOf("n" to source.indexOf("n;")), tree.declared(JavaSyntaxElementType.FIELD, JavaSyntaxTokenType.IDENTIFIER))
        val call = tree.descendants().single { it.type == JavaSyntaxElementType.METHOD_CALL_EXPRESSION }
        assertEquals("helper(s)", call.text)
        // The Javadoc is expected as the first child of the CLASS node, not as a sibling that
        // comes before it.
        val doc = tree.descendants().single { it.type == JavaSyntaxElementType.CLASS }.children.first()
        assertEquals("/** Doc */", doc.text)
    }

    @Test
    fun `a Python text parses into classes, functions, imports, calls and docstrings`() = runTest {
        val source = "from os import path\n\nclass Foo(Base):\n    \"\"\"Doc.\"\"\"\n\n    def bar(self, x):\n" +
            "        return helper(x)\n\ndef top():\n    pass\n"
        val tree = provider.parse(source, Language.Python)

        // Only one class is expected, and its name's offset is the first "Foo" in the text.
        assertEquals(listOf("Foo" to source.indexOf("Foo")), tree.declared(PyElementTypes.CLASS_DECLARATION, PyTokenTypes.IDENTIFIER))
        assertEquals(
            listOf("bar" to source.indexOf("bar"), "top" to source.indexOf("top")),
            tree.declared(PyElementTypes.FUNCTION_DECLARATION, PyTokenTypes.IDENTIFIER),
        )
        // Only bar declares parameters, so self and x are the only NAMED_PARAMETER names. top()
        // has none.
        assertEquals(listOf("self", "x"), tree.declared(PyElementTypes.NAMED_PARAMETER, PyTokenTypes.IDENTIFIER).map { it.first })
        assertEquals(1, tree.descendants().count { it.type == PyElementTypes.FROM_IMPORT_STATEMENT })
        // The docstring is found as a token type, and its text keeps its triple quotes.
        assertEquals("\"\"\"Doc.\"\"\"", tree.descendants().single { it.type == PyTokenTypes.DOCSTRING }.text)
        val call = tree.descendants().single { it.type == PyElementTypes.CALL_EXPRESSION }
        // The first REFERENCE_EXPRESSION child of the call is the callee helper, not the argument
        // x.
        assertEquals("helper", call.findFirstChild(PyElementTypes.REFERENCE_EXPRESSION)?.text)
        val method = tree.descendants().first { it.type == PyElementTypes.FUNCTION_DECLARATION }
        // bar is the first FUNCTION_DECLARATION because it comes before top. Its parent is the
        // class body's statement list, and that list's parent is the class declaration.
        assertEquals(listOf(PyElementTypes.STATEMENT_LIST, PyElementTypes.CLASS_DECLARATION), listOf(method.parent()?.type, method.parent()?.parent()?.type))
    }

    @Test
    fun `a Kotlin text parses into declarations and calls, and an unclosed brace into an error node`() = runTest {
        // The text ends inside broken() with call( still open, so the tree must hold an error
        // node.
        val source = "import a.B\n\nclass Foo(val x: Int) {\n    fun run(y: Int) = helper(y)\n}\n\nfun broken() {\n    call(\n"
        val tree = provider.parse(source, Language.Kotlin)

        assertEquals(1, tree.descendants().count { it.type == KtNodeTypes.IMPORT_LIST })
        assertEquals(listOf("Foo" to source.indexOf("Foo")), tree.declared(KtNodeTypes.CLASS, KtTokens.IDENTIFIER))
        // broken still yields a FUN node with its name, even though its body is never closed.
        assertEquals(listOf("run", "broken"), tree.declared(KtNodeTypes.FUN, KtTokens.IDENTIFIER).map { it.first })
        // The startsWith filter narrows the search to helper's call, so any other call node, such
        // as one from the unclosed call(, cannot make single fail.
        assertEquals("helper(y)", tree.descendants().single { it.type == KtNodeTypes.CALL_EXPRESSION && it.text.startsWith("helper") }.text)
        assertTrue(tree.descendants().any { it.type == SyntaxTokenTypes.ERROR_ELEMENT })
        // An offset two characters into "helper" returns the whole identifier leaf.
        assertEquals("helper", tree.findLeaf(source.indexOf("helper") + 2)?.text)
    }

    @Test
    fun `the same text parsed as two languages gives each language's tree`() = runTest {
        // Even an empty text gives root nodes of different types for Python and Kotlin.
        assertNotEquals(provider.parse("", Language.Python).type, provider.parse("", Language.Kotlin).type)
    }

    @Test
    fun `a language without a parser is refused`() = runTest {
        // The provider has no Rust factory, so parsing this text as Rust must throw.
        assertFailsWith<IllegalStateException> { provider.parse("fn main() {}", Language.Rust) }
    }
}
