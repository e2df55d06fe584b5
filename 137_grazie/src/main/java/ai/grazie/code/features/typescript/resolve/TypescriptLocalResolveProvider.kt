/*
 * Sets up the common local resolver for TypeScript by overriding its language, parser, identifier
 * token and two node-type sets. The scope set lists the nodes that open a scope, and the match set
 * lists the declarations that a name can resolve to.
 */
package ai.grazie.code.features.typescript.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.common.resolve.plus
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.lang.javascript.dialects.TypeScriptParserDefinition
import fleet.com.intellij.lang.typescript.TypeScriptStubElementTypes
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

class TypescriptLocalResolveProvider<Path, Document>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
) : CommonLocalResolveProvider<Path, Document>(languageProvider, documentProvider, syntaxNodeProvider) {
    override val language: Language = Language.typeScript
    /**
     * One parser instance is held per provider and reused for every use of this property.
     */
    override val parser: FleetPsiParser = TxPsiParser()
    override val identifierType: IElementType = JSTokenTypes.IDENTIFIER
    /**
     * Functions, classes, the TypeScript file node and block statements open scopes, so the whole
     * file is the outermost scope. A new parser definition is built only to read its file node
     * type.
     */
    override val scopeDefinitionElementTypes: TokenSet = plus(
        setOf(
            JSElementTypes.TYPESCRIPT_FUNCTION,
            JSElementTypes.TYPESCRIPT_CLASS,
            TypeScriptParserDefinition().fileNodeType,
        ),
        JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS,
    )
    /**
     * Classes and functions are in both sets, so each opens a scope and can also be matched as a
     * declaration, unlike body variables, parameters and properties.
     */
    override val matchNodeTypes: TokenSet = plus(
        JSElementTypes.BODY_VARIABLES,
        setOf(
            JSElementTypes.TYPESCRIPT_CLASS,
            TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER,
            JSElementTypes.PROPERTY,
            JSElementTypes.TYPESCRIPT_FUNCTION,
        ),
    )
}
