package ai.grazie.code.indexing.model

/** A stable name for an index scope. */
interface IndexAlias {
    val id: String
}
