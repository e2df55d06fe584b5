/*
 * Merges import records sharing a package and import-all flag into one record each.
 */
package ai.grazie.code.features.resolve.ml.utils

import ai.grazie.code.features.resolve.ml.features.ImportInfo
import ai.grazie.code.features.resolve.ml.features.ImportItem

/**
 * Items are deduplicated by name and alias together, so differing aliases both survive.
 */
internal fun groupImports(imports: List<ImportInfo>): List<ImportInfo> =
    imports.groupBy { it.packageString to it.importAll }.map { (key: Pair<String, Boolean>, group: List<ImportInfo>) ->
        val items: List<ImportItem> = group
            .flatMap { it.items }
            .distinctBy { it.name to it.alias }

        ImportInfo(
            key.first,
            key.second,
            items,
        )
    }
