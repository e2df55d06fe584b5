/*
 * Defines how index entities are extracted per file. A factory builds a provider from the
 * language, document and file system providers, and each provider declares its index scope,
 * whether it applies to a path and how it turns a file into entities. indexableEntityProviders
 * builds one provider per factory, in factory order. DefaultIndexableSymbolNamesProvider turns
 * collected symbols into class, method and property entities positioned by offset.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.IndexableClass
import ai.grazie.code.indexing.types.IndexableMethod
import ai.grazie.code.indexing.types.IndexableProperty
import ai.grazie.code.indexing.types.IndexableSymbolName
import ai.grazie.code.indexing.types.utils.FileUtils
import java.nio.file.Path
import kotlin.io.path.relativeTo

/** Extracts the entities of one index scope from the files it applies to. */
interface IndexableEntityProvider<T : IndexableEntity, Path : Any> {
    /**
     * The indexer picks the first applicable provider whose scope matches, so list order decides
     * between providers that share a scope.
     */
    val indexId: IndexScope

    suspend fun isApplicable(path: Path): Boolean

    /**
     * basePath is the root against which entity positions are made relative.
     */
    suspend fun extractEntities(basePath: Path, filePath: Path): List<T>
}

/** Builds an [IndexableEntityProvider]; [collectSymbols] adds symbol names to chunks. */
interface IndexableEntityProviderFactory<T : IndexableEntity, Path : Any> {
    fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        collectSymbols: Boolean,
    ): IndexableEntityProvider<T, Path>
}

/**
 * Fixes the entity type to chunks and the path type to java.nio Path.
 */
abstract class IndexableChunksProvider : IndexableEntityProvider<IndexableChunk, Path>

/** Builds the providers of [factories]. */
fun indexableEntityProviders(
    factories: List<IndexableEntityProviderFactory<*, Path>>,
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
    fileSystemProvider: EmbFileSystemProvider<Path>,
    collectSymbols: Boolean = false,
): List<IndexableEntityProvider<*, Path>> =
    factories.map { it.create(languageProvider, documentProvider, fileSystemProvider, collectSymbols) }

/**
 * Names of classes, methods and properties from a symbol collector; names shorter than six characters
 * are left out.
 */
class DefaultIndexableSymbolNamesProvider(
    private val symbolsCollector: EmbCommonSymbolCollector<Path>,
    override val indexId: IndexScope = IndexScope.SYMBOL_NAMES,
) : IndexableEntityProvider<IndexableSymbolName, Path> {
    /**
     * The filter uses >=, so a name of exactly six characters such as "getter" is kept, while
     * "get" is dropped.
     */
    private val minSymbolNameLength = 6

    override suspend fun isApplicable(path: Path): Boolean = symbolsCollector.isApplicable(path)

    override suspend fun extractEntities(basePath: Path, filePath: Path): List<IndexableSymbolName> {
        // The path is normalized once per file, so every position from that file shares the same
        // path string.
        val relativePath = FileUtils.toNormalizedPath(filePath.relativeTo(basePath).toString())
        return symbolsCollector.collectSymbols(filePath)
            .filter { it.name.length >= minSymbolNameLength }
            .mapNotNull { symbol ->
                val position = SourcePosition(relativePath, symbol.offset.toUInt(), (symbol.offset + symbol.name.length).toUInt())
                // A symbol with no type, or whose type maps to any other item type, yields
                // nothing. For example, "parseFile" at offset 10 gets the range 10..19 only if its
                // type maps to CLASSES, METHODS or PROPERTIES.
                when (symbol.type?.let { symbolsCollector.getIndexTypeBySymbolType(it) }) {
                    IndexItemType.CLASSES -> IndexableClass(symbol.name, position)
                    IndexItemType.METHODS -> IndexableMethod(symbol.name, position)
                    IndexItemType.PROPERTIES -> IndexableProperty(symbol.name, position)
                    else -> null
                }
            }
    }
}
