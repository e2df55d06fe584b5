package ai.grazie.code.indexing.model.index

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import kotlinx.serialization.Serializable

/** An item to index: its text, the text that is embedded, its metadata and the index it goes to. */
interface IndexableEntity {
    val id: EntityId
    val content: String
    var indexableContent: String
    val meta: Map<MetaKey, String>
    val targetIndexItemType: IndexItemType
}

@Serializable
data class EntityId(val id: String, val sourcePosition: SourcePosition)

enum class MetaKey(val displayName: String) {
    Filepath("File path"),
    FileSummary("File summary"),
    CodeBlockContext("Code block context"),
    SymbolText("Symbols"),
}

/** Lexical data stored beside a chunk for hybrid search. */
@Serializable
data class ChunkLexicalDataToIndex(val symbolText: String, val content: String)

@Serializable
data class ItemToIndex(
    val content: String,
    val sourcePosition: SourcePosition,
    val targetIndexItemType: IndexItemType,
    val index: ChunkLexicalDataToIndex? = null,
)

/** USER indexes what a person works on now; BATCH favours throughput. */
@Serializable
enum class OptimizationMode { USER, BATCH }
