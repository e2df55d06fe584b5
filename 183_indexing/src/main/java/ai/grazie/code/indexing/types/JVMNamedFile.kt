/*
 * Adapts a java.nio Path to NamedFile, reading its file name with and without extension once at
 * construction.
 */
package ai.grazie.code.indexing.types

import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension

class JVMNamedFile(file: Path) : NamedFile<Path> {
  override val name: String = file.name
  override val nameWithoutExtension: String = file.nameWithoutExtension
  override val path: Path = file
}
