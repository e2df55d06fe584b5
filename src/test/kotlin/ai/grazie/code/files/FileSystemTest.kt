/*
 * Exercises the file system layers on a JUnit temporary directory. These are the JVM read-write
 * provider, a filtered sandbox rooted below the directory, a mapped view over an in-memory file
 * system, and a sandbox driven by a gitignore file. Each test writes through one layer, then
 * checks the result through that layer, on disk or in memory. The assertions show how paths are
 * translated and what each layer hides or refuses.
 */
package ai.grazie.code.files

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.filter.glob
import ai.grazie.code.files.model.filter.name
import ai.grazie.code.files.model.filter.not
import ai.grazie.code.files.model.readText
import ai.grazie.code.files.model.writeText
import ai.grazie.code.files.sandbox.FileSystemSandbox
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.read.listDirectory
import ai.grazie.code.files.sandbox.standard.FileSystemIgnoreSandbox
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import ai.grazie.code.files.vfs.mapped.OutOfMappedFileSystemException
import ai.grazie.code.files.vfs.provider.VfsFileSystemProvider
import ai.grazie.code.files.vfs.vfs
import kotlinx.coroutines.test.runTest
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

class FileSystemTest {
    @TempDir
    lateinit var dir: Path

    private val fs = JVMFileSystemProvider.ReadWrite

    @Test
    fun `JVM provider writes, lists, reads, moves and deletes, and listDirectory unwraps single folders`() = runTest {
        val file = dir.resolve("src/Main.kt")
        // The src folder does not exist yet; writing the file creates it.
        fs.writeText(file, "fun main() {}\n")
        assertEquals(listOf("Main.kt"), fs.list(dir.resolve("src")).map { fs.name(it) })
        assertEquals("fun main() {}\n", fs.readText(file))
        assertEquals(FileMetadata(FileMetadata.FileType.File, false, FileMetadata.FileContent.Text), fs.metadata(file))
        assertEquals("src/Main.kt", fs.relativize(dir, file))
        // relativize answers null when the target lies outside the base, here the base's own
        // parent.
        assertNull(fs.relativize(dir.resolve("src"), dir))

        fs.writeText(dir.resolve("src/a/b/Deep.kt"), "")
        // The root lists only src. src lists Main.kt and a, with a total of 2 counting those two
        // direct entries, and a in turn lists b.
        val listing = listDirectory(dir, fs, maxDepth = 2) as FileSystemEntry.Folder
        val src = listing.entries!!.single() as FileSystemEntry.Folder
        assertEquals(listOf("Main.kt", "a"), src.entries!!.map { it.path.substringAfterLast('/') })
        assertEquals(2, src.total)
        assertEquals(listOf("b"), (src.entries!!.last() as FileSystemEntry.Folder).entries!!.map { it.path.substringAfterLast('/') })
        fs.delete(dir.resolve("src/a"))

        // Moving creates the missing moved folder and leaves nothing at the source.
        fs.move(file, dir.resolve("moved/Main.kt"))
        assertFalse(fs.exists(file))
        fs.delete(dir.resolve("moved"))
        // metadata answers null, not an exception, for a path that no longer exists.
        assertNull(fs.metadata(dir.resolve("moved/Main.kt")))
    }

    @Test
    fun `sandbox keeps writes inside its root and hides what its filter hides`() = runTest {
        val root = dir.resolve("root").createDirectories()
        // The filter keeps every name except those matching *.secret, and the virtual root maps
        // onto root on disk.
        val sandbox = FileSystemSandbox.create(root, VirtualPath.ROOT, !name<VirtualPath>(glob("*.secret")), fs)

        // Leading .. segments cannot climb above the virtual root, so the file lands directly in
        // root and nothing is written to dir.
        sandbox.writeText(VirtualPath.of("/../../escape.txt"), "data")
        assertEquals("data", root.resolve("escape.txt").readText())
        assertFalse(dir.resolve("escape.txt").exists())

        // A name the filter hides is refused with IllegalArgumentException, and no file is
        // created.
        assertFailsWith<IllegalArgumentException> { sandbox.writeText(VirtualPath.of("/key.secret"), "x") }
        assertFalse(root.resolve("key.secret").exists())
        // A disk path outside root has no virtual path, which is reported with
        // OutOfMappedFileSystemException.
        assertFailsWith<OutOfMappedFileSystemException> { sandbox.toMappedPath(dir.resolve("outside.txt")) }
    }

    @Test
    fun `mapped in-memory file system writes below its original root`() = runTest {
        val memory = vfs { folder("project") { file("README.md", "# Project") } }
        // The first path is the root in the memory file system and the second is the root the view
        // shows. So /src/A.kt in the view is /project/src/A.kt in memory.
        val mapped = MappedFileSystem.ReadWriteImpl(VirtualPath.of("/project"), VirtualPath.ROOT, VfsFileSystemProvider(memory))

        mapped.writeText(VirtualPath.of("/src/A.kt"), "class A")
        assertEquals("class A", memory.getFile(VirtualPath.of("/project/src/A.kt"))?.content)
        assertEquals("# Project", mapped.readText(VirtualPath.of("/README.md")))
        // The listing is in name order and shows the new src folder beside README.md.
        assertEquals(listOf("/README.md", "/src"), mapped.list(VirtualPath.ROOT).map { it.toString() })
        // Nothing is written at the same path outside /project.
        assertNull(memory.getFile(VirtualPath.of("/src/A.kt")))
    }

    @Test
    fun `in-memory entry survives a move onto itself, and the original root maps to the mapped root`() = runTest {
        val memory = vfs { folder("project") { file("README.md", "# Project") } }
        // Moving an entry onto its own path must keep its content rather than remove it.
        memory.move(VirtualPath.of("/project/README.md"), VirtualPath.of("/project/README.md"))
        assertEquals("# Project", memory.getFile(VirtualPath.of("/project/README.md"))?.content)

        val mapped = MappedFileSystem.ReadWriteImpl(VirtualPath.of("/project"), VirtualPath.ROOT, VfsFileSystemProvider(memory))
        // The underlying root /project maps to the view's root.
        assertEquals(VirtualPath.ROOT, mapped.toMappedPath(VirtualPath.of("/project")))
    }

    @Test
    fun `ignore sandbox follows gitignore rules`() = runTest {
        // build/ hides the folder, *.log hides log files, and !keep.log brings keep.log back.
        dir.resolve(".gitignore").writeText("build/\n*.log\n!keep.log\n")
        listOf("build/out.txt", "a.log", "keep.log", "src/A.kt").forEach { fs.writeText(dir.resolve(it), "x") }
        val sandbox = FileSystemIgnoreSandbox.sandbox(dir, listOf(dir.resolve(".gitignore")), fs)

        // The .gitignore file itself stays visible, while build and a.log are left out.
        assertEquals(listOf(".gitignore", "keep.log", "src"), sandbox.list(dir).map { sandbox.name(it) })
        // A hidden path answers null metadata, while reading its bytes fails with
        // IllegalArgumentException.
        assertNull(sandbox.metadata(dir.resolve("build/out.txt")))
        assertFailsWith<IllegalArgumentException> { sandbox.readBytes(dir.resolve("a.log")) }
    }
}
