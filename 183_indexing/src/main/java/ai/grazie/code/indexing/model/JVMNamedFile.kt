/*
 * Adapts a java.nio Path to NamedFile.
 */
package ai.grazie.code.indexing.model

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension

class JVMNamedFile(file: Path) : NamedFile<Path> {
    override val name = file.name
    override val nameWithoutExtension = file.nameWithoutExtension
    override val path = file

    /**
     * Checked once at construction, so isFile reports the path's state at that moment and ignores
     * later changes on disk.
     */
    private val regularFile = Files.isRegularFile(file)
    override fun isFile(): Boolean = regularFile
}
