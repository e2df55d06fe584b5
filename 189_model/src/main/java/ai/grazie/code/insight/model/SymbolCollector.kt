package ai.grazie.code.insight.model

/** Collects the symbols that a file declares, for a symbol index. */
interface SymbolCollector<Path> {
    suspend fun isApplicable(path: Path): Boolean

    suspend fun collectSymbols(path: Path): List<SymbolDefinition>
}

/** A declared symbol: its [name], the [offset] of the name in the file and the kind of declaration, if known. */
data class SymbolDefinition(val name: String, val offset: Int, val type: String? = null)
