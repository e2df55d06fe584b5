/*
 * Checks, per language, which names the symbol collectors report and which declaration offsets the
 * local resolvers return. Each case writes source into a temporary file with that language's
 * extension and hands the path to a collector or resolver built on the JVM language and document
 * providers. Only the returned names or offsets are compared. Go, Rust and C# go through the
 * shared parser-backed syntax node provider, while the JavaScript and TypeScript classes are built
 * without it.
 */
package ai.grazie.code.features.resolve

import ai.grazie.code.fetaures.csharp.resolve.CSharpSymbolCollector
import ai.grazie.code.features.go.resolve.GoLocalResolveProvider
import ai.grazie.code.features.go.resolve.GoSymbolCollector
import ai.grazie.code.features.javascript.resolve.JavascriptSymbolCollector
import ai.grazie.code.features.rust.resolve.RustLocalResolveProvider
import ai.grazie.code.features.rust.resolve.RustSymbolCollector
import ai.grazie.code.features.typescript.resolve.TypescriptLocalResolveProvider
import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import fleet.com.goide.GoPsiParser
import fleet.com.jetbrains.csharp.CSharpFleetParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.rust.lang.RustPsiParser

class SymbolCollectorsTest {
    /**
     * Maps each parser-backed language to a lambda that builds its parser, so a parser is made
     * only when that language is asked for. Only Go, Rust and C# have an entry, and those are the
     * classes that receive this provider.
     */
    private val syntaxNodeProvider = CachedSyntaxNodeProvider(
        JVMLanguageProvider, JVMDocumentProvider,
        mapOf(Language.go to { GoPsiParser().asParser() }, Language.rust to { RustPsiParser().asParser() }, Language.CSharp to { CSharpFleetParser().asParser() }),
    )

    /**
     * The extension picks the language, so "go" becomes a ".go" suffix; the text is written before
     * the path is returned.
     */
    private fun file(extension: String, text: String): Path = Files.createTempFile("code", ".$extension").apply { writeText(text) }

    /**
     * Keeps only the names, in the order the collector emits them, so the assertions check
     * declaration order too.
     */
    private suspend fun names(collector: SymbolCollector<Path>, file: Path) = collector.collectSymbols(file).map { it.name }

    @Test
    fun `each language's collector finds the declarations outside bodies`() = runTest {
        // The struct field X must appear, while the local inside Norm's body must not.
        val go = file("go", "package main\n\ntype Point struct {\n    X int\n}\n\nfunc (p Point) Norm() int {\n    local := 1\n    return local\n}\n\nfunc main() {}\n")
        assertEquals(listOf("Point", "X", "Norm", "main"), names(GoSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider), go))
        val rust = file("rs", "struct Point { x: i32 }\n\nfn norm(p: Point) -> i32 {\n    let local = p.x;\n    local\n}\n")
        assertEquals(listOf("Point", "x", "norm"), names(RustSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider), rust))
        val csharp = file("cs", "using System;\n\nclass Shop {\n    public int Count { get; set; }\n    public void Sell(int n) { }\n}\n")
        assertEquals(listOf("Shop", "Count", "Sell"), names(CSharpSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider), csharp))
        // In JavaScript and TypeScript the parameters item and cart are expected among the names,
        // but the body's const sum is not. Go, Rust and C# leave parameters such as p and n out.
        val js = file("js", "import x from 'y';\nclass Cart {\n    add(item) { }\n}\nfunction total(cart) {\n    const sum = 0;\n    return sum;\n}\n")
        assertEquals(listOf("Cart", "add", "item", "total", "cart"), names(JavascriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider), js))
        val ts = file("ts", "class Cart {\n    add(item: number) { }\n}\nfunction total(cart: Cart): number {\n    const sum = 0;\n    return sum;\n}\n")
        assertEquals(listOf("Cart", "add", "item", "total", "cart"), names(TypescriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider), ts))
    }

    @Test
    fun `each language's local resolver finds the declaration in scope`() = runTest {
        // Each resolver is asked at the last occurrence of the name, the use, and must answer with
        // the first occurrence, the declaration. For example, count in println resolves back to
        // the offset of var count.
        val go = file("go", "package main\n\nfunc main() {\n    var count = 1\n    println(count)\n}\n")
        val goText = Files.readString(go)
        assertEquals(listOf(goText.indexOf("count")), GoLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider).resolve(go, goText.lastIndexOf("count")).toList().map { it.offset })
        val rust = file("rs", "fn main() {\n    let total = 2;\n    print(total);\n}\n")
        val rustText = Files.readString(rust)
        assertEquals(listOf(rustText.indexOf("total")), RustLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider).resolve(rust, rustText.lastIndexOf("total")).toList().map { it.offset })
        // Here the declaration found is the parameter in the function's signature rather than a
        // local in its body.
        val ts = file("ts", "function f(limit: number) {\n    return limit + 1;\n}\n")
        val tsText = Files.readString(ts)
        assertEquals(listOf(tsText.indexOf("limit")), TypescriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider).resolve(ts, tsText.lastIndexOf("limit")).toList().map { it.offset })
    }
}
