/*
 * Describes a named symbol at a character offset, with an optional type name.
 */
package ai.grazie.code.indexing.ce.model

interface EmbSymbolDefinition {
    val name: String
    val offset: Int
    val type: String?
}
