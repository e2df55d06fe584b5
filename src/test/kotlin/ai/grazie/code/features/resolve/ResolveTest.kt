/*
 * Covers symbol collection and resolution over a temporary root. It exercises the per-language
 * collectors, a SymbolIndex built from them over the workspace, resolution that tries local scopes
 * before the index, the definitions tool on top of the index, the index's limits, and a mutable
 * index that follows file changes. Each test writes its files under root before building or
 * updating an index.
 */
package ai.grazie.code.features.resolve

import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.tools.FindSymbolDefinitionsTool
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.test.runTest

class ResolveTest {
    private val root: Path = Files.createTempDirectory("resolve")

    /**
     * Creates parent folders so paths like pkg/lib.py are written in one call.
     */
    private fun file(name: String, text: String): Path = root.resolve(name).also { it.parent.createDirectories(); it.writeText(text) }

    /**
     * The index used by most tests, over root with a workspace that excludes paths matching
     * Regex("build").
     */
    private fun index(vararg collectors: ai.grazie.code.insight.model.SymbolCollector<Path>) = SymbolIndex(
        root, collectors.toList(), JVMFileSystemProvider.Select, JVMFileSystemProvider.Read, JVMLanguageProvider,
        JVMWorkspaceProvider(setOf(root), Regex("build")),
    )

    /**
     * Reads the identifier (letters, digits and underscores) that starts at a position, so a found
     * position can be compared with a name.
     */
    private fun SourcePosition<Path>.word(): String = path.readText().substring(offset).takeWhile { it.isLetterOrDigit() || it == '_' }

    @Test
    fun `collectors find declarations outside bodies and skip private Java members`() = runTest {
        // local sits inside the area body and is not expected among the collected symbols.
        val kotlin = file("Shapes.kt", "package shapes\n\nclass Circle(val r: Double) {\n    fun area(): Double {\n        val local = r * r\n        return local\n    }\n}\n\nfun unit() = Circle(1.0)\n")
        val java = file("Box.java", "class Box {\n    private int hidden;\n    public int size() { int local = 1; return local; }\n}\n")

        val kotlinSymbols = KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider).collectSymbols(kotlin)
        // Symbols come in file order with their kind: the class, its member function and the
        // top-level function. The constructor property r is not listed.
        assertEquals(listOf("Circle" to "CLASS", "area" to "FUNCTION", "unit" to "FUNCTION"), kotlinSymbols.map { it.name to it.type })
        // A symbol's offset points at its name, not at the fun keyword.
        assertEquals(kotlin.readText().indexOf("area"), kotlinSymbols[1].offset)
        // In Java the private field and the local variable are left out.
        assertEquals(listOf("Box", "size"), JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider).collectSymbols(java).map { it.name })
    }

    @Test
    fun `a call resolves to its definition in another file, a local name to its own scope`() = runTest {
        val lib = file("pkg/lib.py", "def helper(x):\n    return x\n\nclass Tool:\n    def run(self):\n        pass\n")
        // main declares a local helper that shadows the imported one inside its body.
        val app = file("app.py", "from pkg.lib import helper\n\ndef main():\n    helper = 1\n    return helper\n\nprint(helper(2))\n")
        // A third helper under build, which the index's workspace excludes.
        file("build/gen.py", "def helper():\n    pass\n")
        val index = index(PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider)).apply { build() }
        val resolve = DummyResolveProvider(index, listOf(PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider)), JVMLanguageProvider, JVMDocumentProvider)
        val text = app.readText()

        // The top-level call resolves through the index to lib.py's helper. It resolves neither to
        // the local one in main nor to build/gen.py.
        val call = resolve.resolve(app, text.lastIndexOf("helper(2)")).toList()
        assertEquals(listOf(SourcePosition(lib, lib.readText().indexOf("helper"))), call)

        // Inside main, helper resolves to the assignment helper = 1. The single result shows no
        // index hit is added.
        val local = resolve.resolve(app, text.indexOf("return helper") + "return ".length).toList()
        assertEquals(listOf(SourcePosition(app, text.indexOf("helper = 1"))), local)
        // find returns positions, and run is found although it is a method inside class Tool.
        assertEquals(listOf("run"), index.find("run").map { it.word() })
    }

    @Test
    fun `the definitions tool gives the file and line of each definition, at most as many as asked`() = runTest {
        file("a.kt", "package a\n\nfun shared() = 1\n")
        file("b.kt", "package b\n\nclass Holder\n\nfun shared() = 2\n")
        val index = index(KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider)).apply { build() }
        val tool = FindSymbolDefinitionsTool(JVMFileSystemProvider.ReadOnly, index)

        val args = tool.decodeArgs(buildJsonObject { put("name", "shared") })
        // Lines count from zero: shared is on the third line of a.kt and the fifth of b.kt.
        assertEquals(setOf("a.kt" to 2, "b.kt" to 4), tool.execute(args).symbols.map { (path, line) -> Path.of(path).fileName.toString() to line }.toSet())
        // A limit of 1 cuts the two definitions to one.
        assertEquals(1, tool.execute(FindSymbolDefinitionsTool.Args("shared", 1)).symbols.size)
    }

    @Test
    fun `the index keeps to its limits of file size, depth and count`() = runTest {
        file("top.py", "def top():\n    pass\n")
        file("a/deep.py", "def deep():\n    pass\n")
        // top.py is 20 characters, but big.py is 20 plus 100 # characters, which exceeds
        // maxFileSize 50.
        file("big.py", "def big():\n    pass\n" + "#".repeat(100))
        fun index(maxFiles: Int) = SymbolIndex(
            root, listOf(PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider)), JVMFileSystemProvider.Select,
            JVMFileSystemProvider.Read, JVMLanguageProvider, JVMWorkspaceProvider(setOf(root)), maxFileSize = 50, maxDepth = 1, maxFilesProcessed = maxFiles,
        )
        // Only top is found: a/deep.py is not indexed with maxDepth 1 and big.py is too large. The
        // always-true predicate lists every indexed symbol.
        assertEquals(listOf("top"), index(10).apply { build() }.find { true }.map { it.first })
        // maxFilesProcessed 0 leaves the index empty.
        assertEquals(0, index(0).apply { build() }.size)
    }

    @Test
    fun `a mutable index follows changed and deleted files`() = runTest {
        val a = file("a.kt", "fun first() {}\n")
        // No root is given here, so files enter only through update.
        val index = MutableSymbolIndex(
            listOf(KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider)),
            JVMFileSystemProvider.Select, JVMFileSystemProvider.Read, JVMLanguageProvider, JVMWorkspaceProvider(setOf(root)),
        )
        index.update(a)
        a.writeText("fun second() {}\n")
        // The second update replaces the first version's symbols instead of adding to them.
        index.update(a)
        assertEquals(emptyList(), index.find("first"))
        assertEquals(listOf("second"), index.find("second").map { it.word() })
        // delete removes the file's remaining symbols.
        index.delete(a)
        assertEquals(emptyList(), index.find("second"))
    }

    @Test
    fun `Kotlin parameters resolve inside their function only`() = runTest {
        // A top-level x at offset 4, a parameter x in g, and a use of x in h.
        val f = file("f.kt", "val x = 0\nfun g(x: Int) = x + 1\nfun h() = x\n")
        val text = f.readText()
        val local = KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider)
        // Inside g, x resolves first to the parameter and then to the top-level x at offset 4.
        assertEquals(listOf(text.indexOf("x: Int"), 4), local.resolve(f, text.indexOf("x + 1")).toList().map { it.offset })
        // h has no parameter x, so only the top-level x is found.
        assertEquals(listOf(4), local.resolve(f, text.lastIndexOf("x")).toList().map { it.offset })
    }
}
