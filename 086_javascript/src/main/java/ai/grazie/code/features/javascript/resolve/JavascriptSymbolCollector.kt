/*
 * Fits CommonSymbolCollector to JavaScript by fixing the language and identifier token type,
 * building a parser on request, and naming the node types to ignore and to match.
 */
package ai.grazie.code.features.javascript.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.features.common.resolve.plus
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.lang.ecmascript6.ES6ElementTypes
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

/**
 * Path must be non-null, and the document provider is star-projected, so a provider of any
 * document type is accepted.
 */
public class JavascriptSymbolCollector<Path : Any>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {
    override val language: Language = Language.javaScript
    override val identifierType: IElementType = JSTokenTypes.IDENTIFIER

    /**
     * Builds a fresh parser on every call and never returns null, even though the return type
     * allows it.
     */
    override suspend fun createParser(): FleetPsiParser? {
        return JsxPsiParser()
    }

    /**
     * Block statements are ignored here, whereas the local resolve provider treats them as scopes;
     * package and import statements are ignored as well.
     */
    override val ignoredTypes: TokenSet = JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS +
            setOf(JSElementTypes.PACKAGE_STATEMENT, JSElementTypes.IMPORT_STATEMENT)
    /**
     * Adds class expressions, which the local resolve provider's matchNodeTypes lacks, but leaves
     * out body variables.
     */
    override val matchedTypes: TokenSet = JSElementTypes.CLASS_EXPRESSIONS + JSElementTypes.FUNCTIONS +
            setOf(ES6ElementTypes.CLASS, JSElementTypes.FORMAL_PARAMETER, JSElementTypes.PROPERTY)
}
