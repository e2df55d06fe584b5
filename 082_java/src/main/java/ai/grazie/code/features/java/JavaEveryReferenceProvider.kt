package ai.grazie.code.features.java

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiEveryReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.syntaxElementTypeSetOf

/**
 * Provides all Java references based on extracted JavaParser {@link SyntaxNode}s
 */
public class JavaEveryReferenceProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiEveryReferenceProvider<Path>(
    languageProvider,
    documentProvider,
    Language.java,
    referenceExpressionTypes = syntaxElementTypeSetOf(JavaSyntaxElementType.REFERENCE_EXPRESSION, JavaSyntaxElementType.JAVA_CODE_REFERENCE),
    identifierTypes = syntaxElementTypeSetOf(JavaSyntaxTokenType.IDENTIFIER),
    syntaxNodeProvider
)
