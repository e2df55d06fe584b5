/*
 * Fits the shared local-resolve logic of CommonLocalResolveProvider to JavaScript. It fixes the
 * language, the parser, the identifier token type, the node types that open a scope and the node
 * types that are matched. All constructor arguments pass unchanged to the base class.
 */
package ai.grazie.code.features.javascript.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.common.resolve.plus
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.lang.ecmascript6.ES6ElementTypes
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSFileElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

public class JavascriptLocalResolveProvider<Path, Document>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
) : CommonLocalResolveProvider<Path, Document>(languageProvider, documentProvider, syntaxNodeProvider) {
    override val language: Language = Language.javaScript
    /**
     * Created once with the provider, so every use of this provider shares the same parser
     * instance.
     */
    override val parser: FleetPsiParser = JsxPsiParser()
    override val identifierType: IElementType = JSTokenTypes.IDENTIFIER

    /**
     * Functions, block statements, ES6 classes and the file node all count as scope definitions,
     * so the whole file is a scope too.
     */
    override val scopeDefinitionElementTypes: TokenSet = JSElementTypes.FUNCTIONS +
            JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS + setOf(ES6ElementTypes.CLASS, JSFileElementTypes.FILE)
    /**
     * Combines ES6 classes, formal parameters, properties, functions and body variables. Unlike
     * the symbol collector's matchedTypes, it holds no class expressions.
     */
    override val matchNodeTypes = TokenSet.create(
        ES6ElementTypes.CLASS,
        JSElementTypes.FORMAL_PARAMETER,
        JSElementTypes.PROPERTY,
    ) + JSElementTypes.FUNCTIONS + JSElementTypes.BODY_VARIABLES
}
