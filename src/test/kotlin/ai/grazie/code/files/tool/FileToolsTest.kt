/*
 * Runs the agent file tools against the JVM read-write provider on a JUnit temporary directory.
 * Each tool takes an Args object with absolute paths and returns a result whose fields the tests
 * check. Read tools read parts of files, list folders and test paths. Write tools create, write,
 * move and delete, and raise ToolException on bad input. Search tools wrap the glob, regex, token,
 * plain text and fuzzy file search providers. The last test decodes JSON arguments as an agent
 * would send them.
 */
package ai.grazie.code.files.tool

import ai.grazie.code.agents.core.tools.ToolException
import ai.grazie.code.files.jvm.JVMFileSearchProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMTextSearchProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.content.scan.ScanContentSearchProvider
import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.PathExistsTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.write.CreateFolderTool
import ai.grazie.code.files.tool.write.DeleteTool
import ai.grazie.code.files.tool.write.MoveTool
import ai.grazie.code.files.tool.write.WriteFileTool
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FileToolsTest {
    @TempDir
    lateinit var dir: Path

    private val fs = JVMFileSystemProvider.ReadWrite

    private fun write(path: String, text: String) = dir.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    /**
     * Tools take and report absolute paths, so expected values are built the same way.
     */
    private fun abs(path: String) = dir.resolve(path).toString()

    @Test
    fun `read tools read a part of a file, list a folder and check a path`() = runTest {
        write("src/Main.kt", "line 0\nline 1\nline 2\nline 3")
        write("README.md", "# Readme")

        val read = ReadFilesTool(fs).execute(ReadFilesTool.Args(abs("src/Main.kt"), skip_lines = 1, limit_lines = 2))
        assertEquals(FileSystemEntry.File.Content.Text("line 1\nline 2", truncated = true), read.file.content)
        // The Markdown form carries the same read text.
        assertTrue(read.toMarkdown().contains("line 1\nline 2"), read.toMarkdown())
        // A missing file is a validation failure, not an empty result.
        assertFailsWith<ToolException.ValidationFailure> { ReadFilesTool(fs).execute(ReadFilesTool.Args(abs("Missing.kt"))) }

        // At depth 1 the root lists its two direct entries, README.md and src, and sorting keeps
        // the check independent of listing order.
        val root = ListFolderTool(fs).execute(ListFolderTool.Args(dir.toString(), depth = 1)).root as FileSystemEntry.Folder
        assertEquals(listOf(abs("README.md"), abs("src")), root.entries!!.map { it.path }.sorted())
        assertEquals(2, root.total)

        assertEquals(abs("README.md"), PathExistsTool(fs).execute(PathExistsTool.Args(abs("README.md"))).entry?.path)
        // A missing path gives a null entry rather than an error.
        assertNull(PathExistsTool(fs).execute(PathExistsTool.Args(abs("nothing"))).entry)
    }

    @Test
    fun `write tools create, write, move and delete, and refuse what they check`() = runTest {
        CreateFolderTool(fs).execute(CreateFolderTool.Args(abs("out")))
        WriteFileTool(fs).execute(WriteFileTool.Args(abs("out/a.txt"), "hello"))
        assertEquals("hello", dir.resolve("out/a.txt").readText())
        // A folder cannot be created where a file already exists.
        assertFailsWith<ToolException> { CreateFolderTool(fs).execute(CreateFolderTool.Args(abs("out/a.txt"))) }

        val moved = MoveTool(fs).execute(MoveTool.Args(abs("out/a.txt"), abs("out/b.txt")))
        assertEquals(abs("out/b.txt"), moved.target.path)
        assertFalse(dir.resolve("out/a.txt").exists())
        // The source a.txt is gone after the first move, so moving it again fails validation.
        assertFailsWith<ToolException.ValidationFailure> { MoveTool(fs).execute(MoveTool.Args(abs("out/a.txt"), abs("out/c.txt"))) }

        // Deleting the folder removes it with its content, and a second delete of the same path
        // fails validation.
        DeleteTool(fs).execute(DeleteTool.Args(abs("out")))
        assertFalse(dir.resolve("out").exists())
        assertFailsWith<ToolException.ValidationFailure> { DeleteTool(fs).execute(DeleteTool.Args(abs("out"))) }
    }

    @Test
    fun `search tools find the right files and lines`() = runTest {
        write("src/main/Hello.kt", "package main\nfun hello() = greet(\"world\")\n")
        write("src/main/util/Strings.kt", "fun greet(name: String) = name\n")
        write("docs/guide.md", "Say hello to the world\n")
        val content = ScanContentSearchProvider(fs)
        val structure = FilterStructureSearchProvider(fs)

        // *.kt matches by file name at any depth, so both nested files are found, while guide.md
        // is not.
        val glob = GlobSearchTool(structure, fs).execute(GlobSearchTool.Args("*.kt", dir.toString()))
        assertEquals(listOf(abs("src/main/Hello.kt"), abs("src/main/util/Strings.kt")), glob.entries.map { it.path }.sorted())

        val regex = RegexSearchTool(content, fs).execute(RegexSearchTool.Args(dir.toString(), "^fun greet"))
        assertEquals(abs("src/main/util/Strings.kt"), regex.entries.single().path)
        // Lines in the match range count from 0, and greet is declared on the first line of
        // Strings.kt.
        assertEquals(0, regex.entries.single().matches.single().range.start.line)

        // A file must hold every token. guide.md and Hello.kt hold both hello and world, while
        // Strings.kt holds neither.
        val tokens = TokensSearchTool(content, structure, fs).execute(TokensSearchTool.Args(listOf("hello", "world"), dir.toString()))
        assertEquals(listOf(abs("docs/guide.md"), abs("src/main/Hello.kt")), tokens.entries.map { it.path }.sorted())
        // An empty token list is rejected as a validation failure.
        assertFailsWith<ToolException.ValidationFailure> { TokensSearchTool(content, structure, fs).execute(TokensSearchTool.Args(emptyList(), dir.toString())) }

        val plain = JVMTextSearchProvider.Plain(listOf(dir), fs, fs, TraversalFilter.Any())
        // Each output line is path:line:start-end with the end column inclusive. In Hello.kt,
        // greet( starts after "fun hello() = " at column 14, and its six characters end at column
        // 19.
        val lines = TextSearchTools.PlainSearchTool(plain, fs).execute(TextSearchTools.PlainSearchTool.Args(dir.toString(), "greet(", true))
        assertEquals(listOf("${abs("src/main/Hello.kt")}:1:14-19", "${abs("src/main/util/Strings.kt")}:0:4-9"), lines.result.lines().sorted())

        // The query main util names two folder words, and the single result is Strings.kt, which
        // lies under both.
        val fuzzy = FileSearchTools.FileSearchTool(JVMFileSearchProvider(fs, JVMWorkspaceProvider(setOf(dir))), fs, fs)
            .execute(FileSearchTools.FileSearchTool.Args(dir.toString(), "main util", "files"))
        assertEquals(abs("src/main/util/Strings.kt"), fuzzy.result)
    }

    @Test
    fun `file search keeps to the folder it is given`() = runTest {
        write("src/main/Hello.kt", "")
        write("src/main/util/Strings.kt", "")
        write("docs/main.md", "")
        val tool = FileSearchTools.FileSearchTool(JVMFileSearchProvider(fs, JVMWorkspaceProvider(setOf(dir))), fs, fs)
        // Searches for main inside the given folder, in files and directories, and returns the
        // absolute paths sorted.
        suspend fun search(path: String, recursive: Boolean) =
            tool.execute(FileSearchTools.FileSearchTool.Args(abs(path), "main", "filesanddirectories", recursive = recursive)).result.lines().sorted()

        // Recursion reaches util/Strings.kt. docs/main.md lies outside src/main and never appears,
        // though its name matches.
        assertEquals(listOf(abs("src/main/Hello.kt"), abs("src/main/util"), abs("src/main/util/Strings.kt")), search("src/main", true))
        // Without recursion only the direct children of src/main are returned.
        assertEquals(listOf(abs("src/main/Hello.kt"), abs("src/main/util")), search("src/main", false))
    }

    @Test
    fun `text search tools decode the parameters their descriptors advertise`() {
        val plain = TextSearchTools.PlainSearchTool(JVMTextSearchProvider.Plain(listOf(dir), fs, fs, TraversalFilter.Any()), fs)
        // Only path and query are given, and the query comes back unchanged.
        assertEquals("greet(", plain.decodeArgs(buildJsonObject { put("path", dir.toString()); put("query", "greet(") }).query)

        val regex = TextSearchTools.RegexSearchTool(JVMTextSearchProvider.Regex(listOf(dir), fs, fs, TraversalFilter.Any()), fs)
        // The regex tool reads the JSON keys regex, limit and case_sensitive, and the last is
        // decoded into caseSensitive.
        val args = regex.decodeArgs(buildJsonObject { put("path", dir.toString()); put("regex", "^fun"); put("limit", 5); put("case_sensitive", true) })
        assertTrue(args.caseSensitive)
    }
}
