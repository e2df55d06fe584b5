package ai.grazie.code.features.java.completion.context.providers

import ai.grazie.code.features.common.resolve.PsiDeclarationByIdentifierOffsetProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType

/** The Java class, method or field whose name stands at an offset, without its body. */
class PsiJavaDeclarationByIdentifierOffsetProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiDeclarationByIdentifierOffsetProvider<Path>(
    languageProvider, syntaxNodeProvider, Language.java,
    setOf(JavaSyntaxElementType.CLASS, JavaSyntaxElementType.METHOD, JavaSyntaxElementType.FIELD),
    setOf(JavaSyntaxElementType.CODE_BLOCK, JavaSyntaxTokenType.LBRACE),
)
