/*
 * Adapts `CommonLocalResolveProvider` to Kotlin by supplying the language, a Kotlin PSI parser,
 * the identifier token, the node types that open a scope, and the node types a name can resolve
 * to. All resolution logic stays in the base class; this class only fills in those settings.
 */
package ai.grazie.code.features.kotlin.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

/** Resolves Kotlin names to the properties, parameters, functions, classes and objects of their file. */
class KotlinLocalResolveProvider<Path, Document>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
) : CommonLocalResolveProvider<Path, Document>(languageProvider, documentProvider, syntaxNodeProvider) {
    /**
     * Only files whose language matches this value are handled as Kotlin.
     */
    override val language: Language = Language.kotlin
    /**
     * Must stay declared above `scopeDefinitionElementTypes`. That initializer reads
     * `parser.definition`, and Kotlin initializes properties in declaration order.
     */
    override val parser: FleetPsiParser = KotlinPsiParser()
    override val identifierType: IElementType = KtTokens.IDENTIFIER
    /**
     * The file node opens the outermost scope. Blocks, lambdas and `for` loops also open scopes,
     * so a name declared inside them is scoped to that node.
     */
    override val scopeDefinitionElementTypes: TokenSet = TokenSet.create(
        parser.definition.fileNodeType,
        KtNodeTypes.CLASS,
        KtNodeTypes.OBJECT_DECLARATION,
        KtNodeTypes.FUN,
        KtNodeTypes.SECONDARY_CONSTRUCTOR,
        KtNodeTypes.BLOCK,
        KtNodeTypes.LAMBDA_EXPRESSION,
        KtNodeTypes.FOR,
    )
    /**
     * Secondary constructors open a scope but are not resolution targets. Their parameters still
     * match, because each one is a `VALUE_PARAMETER`.
     */
    override val matchNodeTypes: TokenSet = TokenSet.create(
        KtNodeTypes.PROPERTY,
        KtNodeTypes.VALUE_PARAMETER,
        KtNodeTypes.FUN,
        KtNodeTypes.CLASS,
        KtNodeTypes.OBJECT_DECLARATION,
    )
}
