/*
 * Passes the package of the import naming the function, by name or alias, and its definition path
 * to JaccardDistanceFeature; gives 1.0 when no import matches.
 */
package ai.grazie.code.features.resolve.ml.features

object ImportJaccardDistanceMLFeature : MLFeature {
    override val name: String
        get() = "import_jaccard_distance"

    fun extract(
        functionName: String,
        importInfo: List<ImportInfo>,
        definitionPath: String,
        separator: String
    ): Double {
        val relevantImport =
            importInfo.find { it.items.any { item -> item.name == functionName || item.alias == functionName } }
                ?: return 1.0

        // The path loses its first segment and extension, and package dots become slashes.
        return JaccardDistanceFeature.extract(
            relevantImport.packageString.replace('.', '/'),
            definitionPath.substringAfter('/').substringBeforeLast('.'),
            separator,
        )
    }
}
