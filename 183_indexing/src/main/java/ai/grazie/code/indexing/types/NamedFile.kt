/*
 * Describes a file by its name, its name without extension, and a path of any chosen type.
 */
package ai.grazie.code.indexing.types

interface NamedFile<Path> {
  val name: String
  val nameWithoutExtension: String
  val path: Path
}
