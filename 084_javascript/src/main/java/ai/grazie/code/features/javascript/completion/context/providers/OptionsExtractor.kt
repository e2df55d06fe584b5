/*
 * Turns JavaScript import options into nested Options trees. Entries of a `with` clause become a
 * flat map of string values under the single key "with". The object literal in a dynamic import()
 * call is read recursively instead: nested objects become Either.Left and other literals become
 * Either.Right. In both cases a key is the first identifier or string literal before the colon.
 */
package ai.grazie.code.features.javascript.completion.context.providers

import ai.grazie.code.features.javascript.completion.context.providers.api.Either
import ai.grazie.code.features.javascript.completion.context.providers.api.Options
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.getTextAsStr
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild

internal class OptionsExtractor {

  /**
   * An entry whose children before the colon hold neither of these types is dropped rather than
   * failing the whole extraction.
   */
  private val keyNodeTypes = TokenSet.create(JSTokenTypes.IDENTIFIER, JSTokenTypes.STRING_LITERAL)

  fun extractFromWithClause(node: SyntaxNode): Options? {
    // Returns null for any other node type, so callers may pass arbitrary nodes.
    if (node.type != JSElementTypes.WITH_CLAUSE) return null

    // Each entry's value is the first string literal after the colon, and entries missing a key or
    // value are dropped. A repeated key keeps its last value because toMap overwrites. For
    // example, with { type: "json" } gives type -> Right of the removeQuotes text.
    val simpleOptions = node.children()
      .filter { it.type == JSElementTypes.WITH_ENTRY }
      .mapNotNull { withEntry ->
        withEntry.children()
          .takeWhile { it.type != JSTokenTypes.COLON }
          .firstOrNull { it.elementTypeIn(keyNodeTypes) }
          ?.getTextAsStr()
          ?.removeQuotes()
          ?.let { key ->
            withEntry.children()
              .dropWhile { it.type != JSTokenTypes.COLON }
              .firstOrNull { it.type == JSTokenTypes.STRING_LITERAL }
              ?.let { value -> key to Either.Right<Options, String>(value.getTextAsStr().removeQuotes()) }
          }
      }
      .toMap()

    // The entries are wrapped under "with" even when none survived, so an empty clause yields with
    // -> Left(empty Options).
    return Options(mapOf("with" to Either.Left(Options(simpleOptions))))
  }

  /**
   * Only the first object-literal child is read; a call without one returns null.
   */
  fun extractFromImportCall(importCall: SyntaxNode): Options? {
    if (importCall.type != JSElementTypes.IMPORT_CALL) return null

    return importCall
      .findFirstChild(JSElementTypes.OBJECT_LITERAL_EXPRESSION)
      ?.let(::extractFromObjectLiteral)
  }

  private fun extractFromObjectLiteral(node: SyntaxNode): Options? {
    if (!node.isObject) return null

    // Only nested objects and literal expressions count as values; a property whose value is
    // anything else, such as a reference, finds no match and is dropped.
    val valueNodeTypes = TokenSet.create(JSElementTypes.OBJECT_LITERAL_EXPRESSION, JSElementTypes.LITERAL_EXPRESSION)
    val entries = node.children()
      .filter { it.type == JSElementTypes.PROPERTY }
      .mapNotNull { property ->
        property.children()
          .takeWhile { it.type != JSTokenTypes.COLON }
          .firstOrNull { it.elementTypeIn(keyNodeTypes) }
          ?.getTextAsStr()
          ?.removeQuotes()
          ?.let { key ->
            val value = property.children()
              .dropWhile { it.type != JSTokenTypes.COLON }
              .firstOrNull { it.elementTypeIn(valueNodeTypes) }
              ?.let { valueNode ->
                if (valueNode.isObject) {
                  // Recurses into the nested object; if that yields null, the labelled return
                  // drops just this property.
                  extractFromObjectLiteral(valueNode)?.let { Either.Left<Options, String>(it) } ?: return@mapNotNull null
                } else {
                  // Non-object literals are stored as their text passed through removeQuotes,
                  // whatever the literal kind.
                  Either.Right<Options, String>(valueNode.getTextAsStr().removeQuotes())
                }
              }
            if (value != null) {
              key to value
            } else null
          }
      }

    // An object with no usable properties gives empty Options rather than null.
    return Options(entries.toMap())
  }

  private val SyntaxNode.isObject: Boolean
    get() = type == JSElementTypes.OBJECT_LITERAL_EXPRESSION
}
