/*
 * Recognises CommonJS require calls in top-level variable or expression statements and turns them
 * into ImportedQualifiedName records. SymbolsExtractor splits the statement into an optional
 * reference and a call. The call must be require with exactly one literal or template argument.
 * That module string feeds MetadataExtractor, and the source comes from the metadata's resource. A
 * reference yields one record per imported symbol; otherwise a single record without name or alias
 * is produced.
 */
package ai.grazie.code.features.javascript.completion.context.providers

import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.getTextAsStr
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild

internal class PsiCommonJsImportsParser {

  /**
   * Kept for the parser's lifetime; it is used both to split statements and to list the symbols
   * bound by a reference.
   */
  private val extractor = SymbolsExtractor()

  /**
   * Supports parsing
   * `require("lodash")`
   * `require("../../myUtilities")`
   * `require("a/b").constructFilePath`
   * `const { test } = require("some-module.js"); test(2)`
   */
  fun parse(node: SyntaxNode): List<ImportedQualifiedName>? {
    // Rejects other node types and any node whose isTopLevel is false.
    if (!node.elementTypeIn(commonJsImportNodeTypes) || !node.isTopLevel) return null

    val (reference, call) = extractor.extractAssignmentComponents(node) ?: return null

    if (!call.isRequireFunctionCall) return null

    // Takes the first argument of a supported type; an argument that gives no module text ends
    // parsing with null.
    val moduleNode = call.findFirstChild(JSElementTypes.ARGUMENT_LIST)
      ?.findFirstChild { it.elementTypeIn(supportedRequireArgumentTypes) }
      ?.extractModule()
      ?: return null

    val extractedMetadata = MetadataExtractor().extract(moduleNode)
    // The source comes from the metadata's resource rather than the raw module string, and an
    // empty source aborts with null.
    val source = extractSource(extractedMetadata.resource).ifEmpty { return null }
    val targetAsString = extractImportContent(node)

    return if (reference != null) {
      // If the reference yields no symbol list, the whole result is null rather than an empty
      // list.
      extractor.extractImportedSymbolsFromReference(reference)?.map {
        ImportedQualifiedName(source, it.name, it.alias, targetAsString, extractedMetadata)
      }
    } else {
      // Without a reference, one record is produced with null name and alias.
      listOf(ImportedQualifiedName(source, null, null, targetAsString, extractedMetadata))
    }
  }

  private fun SyntaxNode.extractModule(): String? {
    // A template counts as dynamic if findFirstChild finds a DOLLAR token or a reference
    // expression. Such templates are rejected, so a plain template is accepted but one with an
    // insertion is not.
    fun SyntaxNode.containsTemplateInsertions(): Boolean =
      findFirstChild(JSTokenTypes.DOLLAR) != null || findFirstChild(JSElementTypes.REFERENCE_EXPRESSION) != null

    if (!elementTypeIn(supportedRequireArgumentTypes)) return null

    // For a literal expression the inner string-literal token is used, so a non-string literal
    // such as a number gives null.
    val arg = if (type == JSElementTypes.LITERAL_EXPRESSION) {
      findFirstChild(JSTokenTypes.STRING_LITERAL)
    } else {
      this.takeUnless { it.containsTemplateInsertions() }
    }

    return arg?.getTextAsStr()?.removeQuotes()
  }

  private val SyntaxNode.isRequireFunctionCall: Boolean
    get() {
      if (type != JSElementTypes.CALL_EXPRESSION) return false

      val functionName = findFirstChild(JSElementTypes.REFERENCE_EXPRESSION) ?: return false
      val argumentList = findFirstChild(JSElementTypes.ARGUMENT_LIST) ?: return false
      val argumentsCount = argumentList.children().count { it.elementTypeIn(supportedRequireArgumentTypes) }

      // The callee text must equal require exactly. Only supported argument kinds are counted:
      // require(a, "b") counts one and passes, while require(x) counts zero and fails.
      return functionName.getTextAsStr() == COMMON_JS_REQUIRE_FUNCTION_NAME && argumentsCount == 1
    }

  companion object {

    /**
     * These are the statement kinds parse accepts; unlike the other constants, this one is visible
     * outside the class.
     */
    val commonJsImportNodeTypes: TokenSet = TokenSet.create(
      JSElementTypes.VAR_STATEMENT,
      JSElementTypes.EXPRESSION_STATEMENT,
    )

    /**
     * This single set filters, counts and unpacks the argument, so all three checks stay
     * consistent.
     */
    private val supportedRequireArgumentTypes: TokenSet = TokenSet.create(
      JSElementTypes.LITERAL_EXPRESSION,
      JSElementTypes.STRING_TEMPLATE_EXPRESSION
    )

    private const val COMMON_JS_REQUIRE_FUNCTION_NAME = "require"
  }
}
