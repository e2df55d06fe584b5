/*
 * Tests path search and content search on files written into a JUnit temporary directory,
 * comparing results as paths relative to it. Path search goes through the JVM file search
 * provider, by glob or by fuzzy words. Content search goes through the JVM regex and plain text
 * providers, which report lines and column ranges. It also goes through a token search that wraps
 * a scanning content search.
 */
package ai.grazie.code.files

import ai.grazie.code.files.jvm.JVMFileSearchProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMTextSearchProvider
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.TextMatch
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.content.scan.ScanContentSearchProvider
import ai.grazie.code.files.model.search.content.scan.TokensContentSearchProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

class SearchTest {
    @TempDir
    lateinit var dir: Path

    private val fs = JVMFileSystemProvider.ReadOnly

    /**
     * Creates the parent folders first, so any nested path can be written in one call.
     */
    private fun write(path: String, text: String) = dir.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    private fun Path.relative() = dir.relativize(this).toString()

    @Test
    fun `glob and fuzzy path search find the matching files`() = runTest {
        write("src/main/HelloWorld.kt", "")
        write("src/main/util/Strings.kt", "")
        write("src/test/HelloTest.java", "")
        write("build/Hello.kt", "")
        write(".gitignore", "build/\n")
        val search = JVMFileSearchProvider(fs, JVMWorkspaceProvider(setOf(dir)))

        // The pattern needs a src segment, so build/Hello.kt is left out, and the .java file fails
        // the suffix.
        val kotlinFiles = search.searchByGlob("**/src/**/*.kt", FileSearchProvider.Type.Files, 10, caseSensitive = true).toList()
        assertEquals(listOf("src/main/HelloWorld.kt", "src/main/util/Strings.kt"), kotlinFiles.map { it.relative() })
        // Matching is case-sensitive, so the upper-case suffix finds none of the .kt files.
        assertEquals(emptyList(), search.searchByGlob("**/*.KT", FileSearchProvider.Type.Files, 10, caseSensitive = true).toList())

        // Both words must match the path: main matches the folder and hel the file name. That
        // rules out HelloTest.java under test and Hello.kt under build.
        val fuzzy = search.searchFiles(listOf("main hel"), FileSearchProvider.Type.Files, 10).toList()
        assertEquals(listOf("src/main/HelloWorld.kt"), fuzzy.map { it.relative() })
    }

    @Test
    fun `fuzzy path search matches a later camel-case word under every sibling root`() = runTest {
        write("app/HelloWorld.kt", "")
        write("app2/HelloWorld.kt", "")
        // The two roots are siblings and both are searched; the results are sorted so the
        // assertion does not depend on root order.
        val search = JVMFileSearchProvider(fs, listOf(dir.resolve("app"), dir.resolve("app2")))

        // world matches the second camel-case word of HelloWorld, not its start.
        val found = search.searchFiles(listOf("world"), FileSearchProvider.Type.Files, 10).toList()
        assertEquals(listOf("app/HelloWorld.kt", "app2/HelloWorld.kt"), found.map { it.relative() }.sorted())
    }

    @Test
    fun `a dangling symbolic link does not stop the path search`() = runTest {
        write("src/Main.kt", "")
        // The link points at a path that does not exist.
        Files.createSymbolicLink(dir.resolve("src/Gone.kt"), dir.resolve("missing"))
        val search = JVMFileSearchProvider(fs, JVMWorkspaceProvider(setOf(dir)))
        assertEquals(listOf("src/Main.kt"), search.searchByGlob("**/*.kt", FileSearchProvider.Type.Files, 10, caseSensitive = true).toList().map { it.relative() })
    }

    @Test
    fun `regex and plain text search find the matching lines`() = runTest {
        write("a/One.kt", "package a\nfun one() = 1\n")
        write("a/b/Two.kt", "fun two() = 2\n// fun in a comment\n")
        write("a/image.bin", "fun x\u0000")
        val regex = JVMTextSearchProvider.Regex(listOf(dir), fs, fs, TraversalFilter.Any())

        // Lines and columns count from 0, and fun one spans columns 0 to 6, so the end column is
        // the last matched character. The comment line in Two.kt does not start with fun.
        // image.bin starts with fun x but holds a NUL byte, and it is not reported.
        val matches = regex.searchIn(dir, Regex("^fun (\\w+)"), recursive = true).toList()
        assertEquals(
            listOf(TextMatch("a/One.kt", 1, 0, 6), TextMatch("a/b/Two.kt", 0, 0, 6)),
            matches.map { TextMatch(it.filePath.relative(), it.lineNumber, it.startColumn, it.endColumn) }.sortedBy { it.filePath },
        )

        val plain = JVMTextSearchProvider.Plain(listOf(dir), fs, fs, TraversalFilter.Any())
        val nonRecursive = plain.searchIn(dir.resolve("a"), "fun", recursive = false).toList()
        assertEquals(listOf("a/One.kt" to 1), nonRecursive.map { it.filePath.relative() to it.lineNumber })
    }

    @Test
    fun `token search finds the files holding every token, with the shortest span`() = runTest {
        write("a/One.kt", "val total = 1\nfun sum(total: Int) = total\n")
        write("a/Two.kt", "fun sum() = 0\n")
        val tokens = TokensContentSearchProvider(ScanContentSearchProvider(fs))

        // SUM matches sum regardless of case, and Two.kt lacks total, so it is dropped.
        val matches = tokens.search(listOf("SUM", "total"), dir, TraversalFilter.Any()).toList()
        assertEquals(listOf("a/One.kt"), matches.map { it.file.relative() })
        // One.kt also holds total on its first line, but the reported span is the shortest stretch
        // covering both tokens, from sum to the total right after it.
        assertEquals("sum(total", matches.single().matches.single().substring(dir.resolve("a/One.kt").readText()))
    }
}
