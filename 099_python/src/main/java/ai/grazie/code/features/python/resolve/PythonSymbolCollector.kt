/*
 * Configures the shared symbol collector for Python so it matches only the PSI node types of the
 * chosen SymbolType entries. The enum links each symbol kind's name to its element type, and
 * nodeTypeToStr and typeStrToSymbolType translate between the two through that name. bindTo
 * returns a new collector with the same providers and a different set of kinds, leaving this one
 * unchanged.
 */
package ai.grazie.code.features.python.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser

/**
 * [CommonSymbolCollector] that can extract PSI nodes of type "class" or "function" from code.
 * */
class PythonSymbolCollector<Path>(
  private val languageProvider: LanguageProvider<Path>,
  private val documentProvider: DocumentProvider<Path, *>,
  private val syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
  symbols: Set<SymbolType> = SymbolType.values().toSet(),
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {
  override val language = Language.python
  override val identifierType: IElementType = PyTokenTypes.IDENTIFIER

  /**
   * A fresh parser is built on every call rather than shared.
   */
  override suspend fun createParser(): FleetPsiParser = PythonPsiParser()

  override val ignoredTypes: TokenSet = TokenSet.create()
  /**
   * An empty symbols set produces an empty TokenSet, so nothing is matched.
   */
  override val matchedTypes: TokenSet = TokenSet.create(*symbols.map { it.nodeType }.toTypedArray())

  /**
   * Gives "CLASS" or "FUNCTION" for the two declaration types and null for any other type.
   */
  override fun nodeTypeToStr(nodeType: IElementType): String? =
    SymbolType.values().find { it.nodeType == nodeType }?.name

  /**
   * The match is exact and case-sensitive, so "class" returns null while "CLASS" returns CLASS.
   */
  fun typeStrToSymbolType(type: String): SymbolType? = SymbolType.values().find { it.name == type }

  fun bindTo(
    typesToCollect: Set<SymbolType>,
  ): PythonSymbolCollector<Path> = PythonSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider, typesToCollect)


  enum class SymbolType(val nodeType: IElementType) {
    CLASS(PyElementTypes.CLASS_DECLARATION),
    FUNCTION(PyElementTypes.FUNCTION_DECLARATION),
  }
}
