package ai.grazie.code.features.kotlin.completion.context.providers

import ai.grazie.code.features.common.resolve.PsiDeclarationByIdentifierOffsetProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.org.jetbrains.kotlin.KtNodeTypes

/** The Kotlin class, object, function or property whose name stands at an offset, without its body. */
class PsiKotlinDeclarationByIdentifierOffsetProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiDeclarationByIdentifierOffsetProvider<Path>(
    languageProvider, syntaxNodeProvider, Language.Kotlin,
    setOf(KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION, KtNodeTypes.FUN, KtNodeTypes.PROPERTY),
    setOf(KtNodeTypes.CLASS_BODY, KtNodeTypes.BLOCK),
)
