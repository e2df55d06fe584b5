/*
 * Turns the symbols that a collector finds in one source file into index entities for properties,
 * methods and classes. isApplicable and symbol collection both go through the shared
 * symbolCollector. Subclasses decide which collector type strings count as which IndexItemType.
 * extractSymbolNames maps each symbol's type, keeps only the kinds the caller asked for, and
 * builds an entity whose position is stored relative to basePath.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.IndexableClass
import ai.grazie.code.indexing.types.IndexableMethod
import ai.grazie.code.indexing.types.IndexableProperty
import java.nio.file.Path
import kotlin.io.path.pathString
import kotlin.io.path.relativeTo

abstract class BaseIndexableElementProvider(
    open val symbolCollector: CommonSymbolCollector<Path>
) : IndexableElementProvider<Path> {
    override suspend fun isApplicable(file: Path): Boolean {
        return symbolCollector.isApplicable(file)
    }

    /**
     * Returning null means the symbol is not indexed, because extractSymbolNames then drops it.
     */
    abstract fun getIndexTypeBySymbolType(type: String): IndexItemType?

    override suspend fun extractSymbolNames(
        file: Path,
        basePath: Path,
        indexItemTypes: Set<IndexItemType>
    ): List<IndexableEntity> {

        // relativeTo throws IllegalArgumentException when file and basePath have different roots,
        // so callers must pass a file that can be expressed relative to basePath.
        val relativePath = file.relativeTo(basePath).pathString

        val symbols = symbolCollector.collectSymbols(file)

        val result = symbols
            .mapNotNull {
                // Symbols with no type, or with a type the subclass does not map, are skipped.
                val type = getIndexTypeBySymbolType(it.type ?: return@mapNotNull null) ?: return@mapNotNull null
                val filteredType = type.takeIf { t -> indexItemTypes.contains(t) } ?: return@mapNotNull null

                // The end offset is the start offset plus the name length, so a symbol named "run"
                // at offset 120 spans 120 to 123.
                val sourcePosition = SourcePosition(
                    relativePath,
                    it.offset.toUInt(),
                    (it.offset + it.name.length).toUInt(),
                )
                val meta = emptyList<Nothing>()

                // If a requested type is not one of these three kinds, it falls to else and yields
                // null, so no entity is produced for it.
                when (filteredType) {
                    IndexItemType.PROPERTIES -> IndexableProperty(
                        it.name,
                        sourcePosition,
                        meta
                    )
                    IndexItemType.METHODS -> IndexableMethod(
                        it.name,
                        sourcePosition,
                        meta
                    )
                    IndexItemType.CLASSES -> IndexableClass(
                        it.name,
                        sourcePosition,
                        meta
                    )
                    else -> null
                }
            }

        return result
    }
}
