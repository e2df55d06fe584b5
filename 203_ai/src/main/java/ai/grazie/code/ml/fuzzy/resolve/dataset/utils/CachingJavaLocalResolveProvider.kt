/*
 * Supplies the Java settings for the caching local-resolve provider. It gives the Java language
 * tag, a parser that goes through parseJava so fresh trees have the same shape as cached ones, and
 * an IDENTIFIER test for names. Two element-type sets decide which nodes open a scope and which
 * are matched.
 */
package ai.grazie.code.ml.fuzzy.resolve.dataset.utils

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.Parser
import ai.grazie.code.insight.psi.elementTypeIn
import ai.koog.rag.base.files.DocumentProvider
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/**
 * Path and Document are type parameters here, not java.nio.file.Path, so the cache key type must
 * be the one the language and document providers use.
 */
class CachingJavaLocalResolveProvider<Path, Document>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    fileToAstCache: Map<Path, SyntaxNode>,
) : CachingCommonLocalResolveProvider<Path, Document>(languageProvider, documentProvider, fileToAstCache) {

    override val language: Language = Language.java

    override val parser = Parser { text, cancellation -> parseJava(text, cancellation) }

    override fun isIdentifier(node: SyntaxNode): Boolean = node.type == JavaSyntaxTokenType.IDENTIFIER

    override fun isScopeDefinition(node: SyntaxNode): Boolean = node.elementTypeIn(scopeDefinitionElementTypes)

    override fun matches(node: SyntaxNode): Boolean = node.elementTypeIn(matchNodeTypes)

    companion object {
        // CLASS and METHOD are in both sets, so such a node is at once a scope and a matched node.
        private val scopeDefinitionElementTypes = syntaxElementTypeSetOf(JavaSyntaxElementType.CODE_BLOCK, JavaSyntaxElementType.METHOD, JavaSyntaxElementType.CLASS)

        private val matchNodeTypes = syntaxElementTypeSetOf(
            JavaSyntaxElementType.FIELD,
            JavaSyntaxElementType.LOCAL_VARIABLE,
            JavaSyntaxElementType.PARAMETER,
            JavaSyntaxElementType.CLASS,
            JavaSyntaxElementType.METHOD,
        )
    }
}
