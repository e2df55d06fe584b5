/*
 * Checks that the code structure extractor returns the top-level Python block around a caret, with
 * its nested methods and the file's imports. The parsing context joins a Python syntax node
 * provider, a code block provider and an imports stub. The structure provider builds that context
 * from the document, language and syntax node providers it holds. The test then asks at an offset,
 * by name, and for a missing file.
 */
package ai.grazie.code.features.test.generation

import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.codeblock.PsiPythonCodeBlockProvider
import ai.grazie.code.features.test.generation.context.v2.PsiCodeStructureProvider
import ai.grazie.code.features.test.generation.context.v2.extract
import ai.grazie.code.features.test.generation.context.v2.parsing.PsiParsingContext
import ai.grazie.code.features.test.generation.provider.v2.PsiParsingContextProvider
import ai.grazie.code.features.test.generation.result.Error
import ai.grazie.code.features.test.generation.result.Result
import ai.grazie.code.features.test.generation.result.unwrap
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.model.ImportsProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.runTest

class PsiCodeStructureProviderTest {
    /**
     * The imports stub reports the single import os for any path, so the imports assertion shows
     * that imports are passed through into the result, not that they are parsed.
     */
    private val pythonContext = object : PsiParsingContextProvider<Path, Path> {
        override fun context(
            documentProvider: DocumentProvider<Path, Path>,
            languageProvider: LanguageProvider<Path>,
            syntaxNodeProvider: SyntaxNodeProvider<Path>,
        ) = PsiParsingContext(
            Language.python,
            syntaxNodeProvider,
            object : ImportsProvider<Path> {
                override suspend fun collectImports(path: Path) = flowOf(ImportedQualifiedName("os"))
            },
            PsiPythonCodeBlockProvider(documentProvider, syntaxNodeProvider),
        )
    }

    private val syntaxNodeProvider = CachedSyntaxNodeProvider(JVMLanguageProvider, JVMDocumentProvider, mapOf(Language.python to { PythonParser() }))

    private val provider = PsiCodeStructureProvider(JVMDocumentProvider, JVMLanguageProvider, syntaxNodeProvider, pythonContext)

    @Test
    fun `the structure holds the top-level block at the caret with its methods`() = runTest {
        val text = "import os\n\nclass Tool:\n    \"\"\"Does work.\"\"\"\n    def run(self, x):\n        return x\n\n\ndef main():\n    pass\n"
        val file = Files.createTempFile("tool", ".py").apply { writeText(text) }

        // The caret sits in run's body, yet the result holds the enclosing top-level class Tool
        // with run as its child, not run alone.
        val atRun = provider.extract(file, text.indexOf("return")).unwrap()
        val tool = atRun.codeBlockTrees.single()
        assertEquals("Tool", tool.block.identifier?.text)
        assertEquals(listOf("run"), tool.children.map { it.block.identifier?.text })
        // The signature is trimmed before comparison, and it holds neither the docstring nor the
        // body.
        assertEquals("def run(self, x):", tool.children.single().block.signature.text.trim())
        assertEquals(listOf(ImportedQualifiedName("os")), atRun.imports)

        // Extraction by name finds the top-level function main as the only block tree.
        assertEquals(listOf("main"), provider.extract(file, "main").codeBlockTrees.map { it.block.identifier?.text })
        // A path with no readable text yields the NoText error value instead of throwing.
        assertEquals(Result.Error(Error.NoText), provider.extract(file.resolveSibling("missing.py"), 0))
    }
}
