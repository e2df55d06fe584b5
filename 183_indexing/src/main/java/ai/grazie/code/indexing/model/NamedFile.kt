/*
 * Abstracts a file over any path type: names, path, file check.
 */
package ai.grazie.code.indexing.model

interface NamedFile<Path> {
    val name: String
    val nameWithoutExtension: String
    val path: Path

    fun isFile(): Boolean
}
