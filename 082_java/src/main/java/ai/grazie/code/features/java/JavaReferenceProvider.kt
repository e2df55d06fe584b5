/*
 * Specializes the generic PSI reference provider for Java by giving it the Java language tag,
 * reference-expression nodes and identifier tokens as its two token sets, and a Java parser.
 */
package ai.grazie.code.features.java

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.tree.TokenSet

/**
 * The syntax node provider defaults to null, and each instance constructs its own JavaPsiParser.
 */
class JavaReferenceProvider<Path>(languageProvider: LanguageProvider<Path>, documentProvider: DocumentProvider<Path, *>, syntaxNodeProvider: SyntaxNodeProvider<Path>? = null) :
    PsiReferenceProvider<Path>(
        languageProvider,
        documentProvider,
        Language.java,
        TokenSet.create(JavaElementType.REFERENCE_EXPRESSION),
        TokenSet.create(JavaTokenType.IDENTIFIER),
        syntaxNodeProvider,
        JavaPsiParser()
    )
