/*
 * Specializes the shared offset-based reference lookup for Java, passing the Java language, the
 * syntax node source and a Java code block provider to the base class, and answering its two node
 * tests: one for identifier tokens, one for reference nodes.
 */
package ai.grazie.code.features.java

import ai.grazie.code.features.java.codeblock.PsiJavaCodeBlockProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceByOffsetProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.syntaxElementTypeSetOf

import fleet.com.jetbrains.lang.syntax.SyntaxNode

/**
 * Provides references in Java based on extracted Java {@link SyntaxNode}s.
 */
public class JavaReferenceByOffsetProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceByOffsetProvider<Path>(languageProvider, documentProvider, Language.java, syntaxNodeProvider, PsiJavaCodeBlockProvider(documentProvider, syntaxNodeProvider)) {
    /**
     * A node counts as an identifier only when its type is exactly the IDENTIFIER token.
     */
    override fun isIdentifier(node: SyntaxNode): Boolean = node.type == JavaSyntaxTokenType.IDENTIFIER

    /**
     * Matches on node type only, against the set held in the companion.
     */
    override fun isReference(node: SyntaxNode): Boolean {
        return elementTypeIn(node, referenceTypes)
    }

    public companion object {
        /**
         * Both reference expressions and code references qualify; the set is built once and shared
         * by every instance.
         */
        private val referenceTypes: SyntaxElementTypeSet =
            syntaxElementTypeSetOf(JavaSyntaxElementType.REFERENCE_EXPRESSION, JavaSyntaxElementType.JAVA_CODE_REFERENCE)
    }
}
