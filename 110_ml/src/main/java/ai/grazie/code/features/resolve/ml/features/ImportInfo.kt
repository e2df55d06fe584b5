/*
 * One import statement: its package path, wildcard flag and listed items.
 */
package ai.grazie.code.features.resolve.ml.features

data class ImportInfo(
    val packageString: String,
    val importAll: Boolean,
    val items: List<ImportItem>
)
