/*
 * Configures CommonLocalResolveProvider for Java by supplying the language, a Java parser and the
 * syntax node types it works with. The constructor passes its providers straight to the base
 * class.
 */
package ai.grazie.code.features.java.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.syntaxElementTypeSetOf

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

/** Resolves Java names to the fields, locals, parameters, classes and methods of their file. */
class JavaLocalResolveProvider<Path, Document>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
) : CommonLocalResolveProvider<Path, Document>(languageProvider, documentProvider, syntaxNodeProvider) {
    /**
     * Marks this provider as the one for Java files.
     */
    override val language: Language = Language.java
    /**
     * Each provider instance gets its own parser. It must stay declared above
     * scopeDefinitionElementTypes, which reads parser.definition during initialization.
     */
    override val parser: FleetPsiParser = JavaPsiParser()
    /**
     * The token type that marks a name in the Java syntax tree.
     */
    override val identifierType: IElementType = JavaSyntaxTokenType.IDENTIFIER
    /**
     * Lists the file node type from the parser definition together with code blocks, methods and
     * classes.
     */
    override val scopeDefinitionElementTypes: TokenSet = syntaxElementTypeSetOf(
        parser.definition.fileNodeType,
        JavaSyntaxElementType.CODE_BLOCK,
        JavaSyntaxElementType.METHOD,
        JavaSyntaxElementType.CLASS,
    )
    /**
     * CLASS and METHOD appear both here and in the scope set above.
     */
    override val matchNodeTypes: TokenSet = syntaxElementTypeSetOf(
        JavaSyntaxElementType.FIELD,
        JavaSyntaxElementType.LOCAL_VARIABLE,
        JavaSyntaxElementType.PARAMETER,
        JavaSyntaxElementType.CLASS,
        JavaSyntaxElementType.METHOD,
    )
}
