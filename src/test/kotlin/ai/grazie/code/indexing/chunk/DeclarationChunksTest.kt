/*
 * Checks the chunk providers by writing one source file into a fresh temporary directory and
 * extracting chunks from it through LocalFiles. The language-aware providers for Kotlin, Java and
 * Python are expected to cut along declarations, keep the enclosing class header and record symbol
 * names. The default text provider cuts by whole lines with exact ranges and rejects SVG files.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.LocalFiles
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbLanguageProviderImpl
import ai.grazie.code.indexing.index.elements.DefaultTextIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.java.impl.JavaIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.kotlin.impl.KotlinIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.python.impl.PythonIndexableChunksProviderFactory
import ai.grazie.code.indexing.model.index.MetaKey
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DeclarationChunksTest {
    /**
     * Each call uses its own temp directory and passes it as the root, so a chunk's relative path
     * is just the file name; collectSymbols is on, so symbol metadata gets filled in.
     */
    private fun chunks(name: String, text: String, factory: IndexableEntityProviderFactory<IndexableChunk, Path>) = runBlocking {
        val root = Files.createTempDirectory("chunks")
        val file = root.resolve(name).apply { writeText(text) }
        val provider = factory.create(EmbLanguageProviderImpl(), EmbDocumentProviderImpl(), LocalFiles, collectSymbols = true)
        assertTrue(provider.isApplicable(file))
        provider.extractEntities(root, file)
    }

    @Test
    fun `a source file is chunked into its declarations, each with its range, the headers around it and its symbols`() {
        // Sixty statement lines per function body make the class long; the test expects at least
        // one chunk per function.
        val body = (1..60).joinToString("\n") { "        val v$it = compute($it)" }
        val kotlin = "package demo\n\nclass Cart {\n    fun total(): Int {\n$body\n        return 0\n    }\n\n    fun clearItems() {\n$body\n    }\n}\n"
        val chunks = chunks("Cart.kt", kotlin, KotlinIndexableChunksProviderFactory())

        assertTrue(chunks.size >= 2, "one chunk per function at least: ${chunks.map { it.content }}")
        chunks.forEach { chunk ->
            val position = chunk.id.sourcePosition
            assertEquals("Cart.kt", position.relativePath)
            assertEquals("Cart.kt", chunk.meta[MetaKey.Filepath])
            // Each chunk's range must lie inside the source and hold more than whitespace.
            assertTrue(kotlin.substring(position.startOffset.toInt(), position.endOffset.toInt()).isNotBlank())
        }
        val total = chunks.first { "fun total" in it.content }
        // The chunk for total starts with the class header rather than with the function itself.
        assertTrue(total.content.startsWith("class Cart"), total.content)
        assertTrue(chunks.any { "fun clearItems" in it.content && "fun total" !in it.content })
        // On failure, the message dumps the metadata of every chunk.
        assertTrue(chunks.any { "clearItems" in it.meta[MetaKey.SymbolText].orEmpty() }, chunks.map { it.meta }.toString())

        val java = "class Shop {\n    int price() {\n        return 1;\n    }\n\n    void pay() {\n        price();\n    }\n}\n"
        val javaChunks = chunks("Shop.java", java, JavaIndexableChunksProviderFactory())
        // Every Java chunk mentions either the class header or price.
        assertTrue(javaChunks.isNotEmpty() && javaChunks.all { "class Shop" in it.content || "price" in it.content })

        val python = "def area(r):\n    return 3 * r * r\n\n\nclass Circle:\n    def grow(self):\n        self.r += 1\n"
        val pythonChunks = chunks("geo.py", python, PythonIndexableChunksProviderFactory())
        assertTrue(pythonChunks.any { "def area" in it.content } && pythonChunks.any { "def grow" in it.content })
    }

    @Test
    fun `a text file is chunked by whole lines, and a drawing is left out`() = runBlocking {
        // A hundred lines of about 30 characters each, roughly 3,000 characters, which cannot fit
        // into one chunk of at most 1,200.
        val text = (1..100).joinToString("\n") { "line $it of the release notes" }
        val chunks = chunks("NOTES.txt", text, DefaultTextIndexableChunksProviderFactory())
        assertTrue(chunks.size > 1 && chunks.all { it.content.length <= 1200 })
        // A chunk's text is exactly the source text of its range, with nothing trimmed or added.
        chunks.forEach { assertEquals(it.content, text.substring(it.id.sourcePosition.startOffset.toInt(), it.id.sourcePosition.endOffset.toInt())) }
        val root = Files.createTempDirectory("drawing")
        val provider = DefaultTextIndexableChunksProviderFactory().create(EmbLanguageProviderImpl(), EmbDocumentProviderImpl(), LocalFiles, collectSymbols = false)
        // The default text factory declines an SVG file, even though the file is text.
        assertTrue(!provider.isApplicable(root.resolve("logo.svg").apply { writeText("<svg/>") }))
    }

    @Test
    fun `a text file that starts with a blank line keeps its chunk ranges on the text`() {
        val text = "\nfirst line of the notes\nsecond line of the notes"
        val chunks = chunks("NOTES.txt", text, DefaultTextIndexableChunksProviderFactory())
        assertTrue(chunks.isNotEmpty())
        // With the leading newline in place, the trimmed range text must equal the content, so the
        // offsets count from the real start of the file and not from the trimmed text.
        chunks.forEach { assertEquals(text.substring(it.id.sourcePosition.startOffset.toInt(), it.id.sourcePosition.endOffset.toInt()).trim(), it.content) }
    }
}
