/*
 * Supplies a workspace's traversal filter and exclusion check; unless overridden,
 * withIgnoreFileReader returns this same provider and never calls either reader.
 */
package ai.grazie.code.indexing.ce.model

interface EmbWorkspaceProvider<Path> {
    suspend fun getTraversalFilter(): EmbTraversalFilter<Path>
    suspend fun isExcluded(path: Path): Boolean
    fun withIgnoreFileReader(
        readIgnoreFile: suspend (Path) -> String?,
        isDirectory: suspend (Path) -> Boolean? = { null },
    ): EmbWorkspaceProvider<Path> = this
}
