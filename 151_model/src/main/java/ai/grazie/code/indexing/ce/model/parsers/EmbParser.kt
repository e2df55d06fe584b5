/*
 * Turns source text into the root node of its syntax tree.
 */
package ai.grazie.code.indexing.ce.model.parsers

interface EmbParser {
    fun parse(text: CharSequence): EmbSyntaxNode
}
